// Stand-in for the store's billing SDK product queries. It lists each product the code asks for,
// with a placeholder price label (no store, no real prices).
package products;

import java.util.ArrayList;
import java.util.List;

import app.task.DoneTask;
import app.task.ResultTask;
import ru.rustore.sdk.billingclient.model.product.Product;

public final class ProductsUseCase {
    public ResultTask getProducts(List<String> productIds) {
        List<Product> products = new ArrayList<>();
        for (String id : productIds) {
            products.add(new Product(id, "—"));
        }
        return DoneTask.success(products);
    }
}
