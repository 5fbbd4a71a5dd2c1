/*
 * Each purchase operation logs its request at debug level and then hands a network client call to
 * withContext, together with a lambda that shapes the response.
 */
package app.purchases.impl

import calls.withContext
import interactors.PurchasesInteractor
import logging.LoggerFactory
import network.PurchasesNetworkClient

class PurchasesInteractorImpl(
    private val purchasesNetworkClient: PurchasesNetworkClient,
    loggerFactory: LoggerFactory,
) : PurchasesInteractor {
    private val logger = loggerFactory.get("PurchasesInteractorImpl")

    /**
     * The let runs the request only after the log line is written. The mapping lambda keeps just
     * the purchases field of the response.
     */
    override suspend fun getPurchases() = logger.d { "getPurchases" }.let {
        withContext(
            call = purchasesNetworkClient::getPurchases,
        ) { it.purchases }
    }

    override suspend fun confirmPurchase(purchaseId: String, developerPayload: String) =
        logger.d { "confirmPurchase purchaseId=$purchaseId, developerPayload=$developerPayload" }
            .let {
                // The empty trailing lambda maps the confirmation response to Unit, so no response
                // data reaches callers.
                withContext(
                    call = {
                        purchasesNetworkClient.confirmPurchase(
                            purchaseId = purchaseId,
                        )
                    },
                ) {}
            }

    override suspend fun deletePurchase(purchaseId: String) = logger
        .d { "deletePurchase purchaseId=$purchaseId" }.let {
            // As with confirmation, the empty lambda discards the deletion response.
            withContext(
                call = {
                    purchasesNetworkClient.deletePurchase(
                        purchaseId = purchaseId,
                    )
                },
            ) {}
        }
}
