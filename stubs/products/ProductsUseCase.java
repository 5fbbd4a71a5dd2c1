// Stand-in for the store's billing SDK product queries. With no store, no price is known: the
// request fails.
package products;

import java.util.List;

import app.task.DoneTask;
import app.task.ResultTask;

public final class ProductsUseCase {
    public ResultTask getProducts(List<String> productIds) {
        return DoneTask.noStore();
    }
}
