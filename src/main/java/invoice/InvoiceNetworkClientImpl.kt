package invoice

import analytics.AnalyticsEvent
import analytics.AnalyticsPayload
import body.RequestBodyWrapper
import client.InvoiceNetworkClient
import dto.InvoiceApi
import dto.PostInvoiceApi
import dto.RequestOtpApi
import dto.VerifyOtpApi
import factory.HeaderFactory
import headers.Headers
import info.InfoProvider
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import logging.LoggerFactory
import model.InvoiceResponse
import model.PostInvoiceResponse
import model.RequestOtpResponse
import model.VerifyOtpResponse
import network.NetworkClient
import network.NetworkResponse
import request.PayRequest
import service.ResponseExtractor
import service.ServiceFactory

internal class InvoiceNetworkClientImpl(
    private val invoiceUrlPathProvider: InvoiceUrlPathProvider,
    private val networkClient: NetworkClient,
    private val infoProvider: InfoProvider,
    private val paymentRequestBodyEncoder: PaymentRequestBodyEncoder,
    private val json: Json,
    loggerFactory: LoggerFactory
) : InvoiceNetworkClient {

    /**
     * The logger is looked up by the class name, and every operation logs a debug line on entry
     * through a lazy lambda.
     */
    private val logger = loggerFactory["InvoiceNetworkClientImpl"]

    /**
     * Called once per request, so each call reads the current InfoProvider state rather than a
     * cached value.
     */
    private fun buildHeaders(): Headers = HeaderFactory.create(infoProvider)

    override suspend fun pollInvoiceStatus(invoiceId: String, status: String, timeoutSeconds: Long?): InvoiceResponse {
        logger.d { "getInvoice($invoiceId) with status($status)" }
        // A null timeout falls back to 30, while a given value such as 5 is used as is; the same
        // value goes into the URL and into poll so both agree.
        val pollTimeout = timeoutSeconds ?: 30L // default poll timeout
        return networkClient.poll(
            invoiceUrlPathProvider.invoiceStatusUrl(invoiceId, status, buildHeaders(), pollTimeout),
            defaultNetworkRequest(),
            { response -> parseInvoiceStatus(json, response) },
            pollTimeout
        )
    }

    override suspend fun postInvoice(
        invoiceId: String,
        request: PayRequest
    ): PostInvoiceResponse {
        logger.d { "postInvoice($invoiceId, ${request.toString()})" }
        // Here the headers travel inside the encoded request body, not in the URL, and the parser
        // is passed as a trailing lambda.
        return networkClient.post(
            invoiceUrlPathProvider.postInvoiceUrl(invoiceId),
            defaultNetworkRequest(),
            paymentRequestBodyEncoder.encode(request, buildHeaders())
        ) { response -> parsePostInvoice(json, response) }
    }

    /**
     * This is a single GET rather than a poll, but it decodes the same InvoiceApi DTO as the
     * polling methods.
     */
    override suspend fun getInvoice(invoiceId: String): InvoiceResponse {
        logger.d { "getInvoice($invoiceId)" }
        return networkClient.get(
            invoiceUrlPathProvider.invoiceUrl(invoiceId, buildHeaders()),
            defaultNetworkRequest(),
            { response -> parseInvoice(json, response) }
        )
    }

    override suspend fun getFullInvoice(invoiceId: String): InvoiceResponse {
        logger.d { "getFullInvoice($invoiceId)" }
        // The caller cannot override this timeout; 10 is passed both to fullInvoiceUrl and to
        // poll.
        val pollTimeout = 10L // fixed poll timeout
        return networkClient.poll(
            invoiceUrlPathProvider.fullInvoiceUrl(invoiceId, buildHeaders(), pollTimeout),
            defaultNetworkRequest(),
            { response -> parseFullInvoice(json, response) },
            pollTimeout
        )
    }

    override suspend fun verifyOtp(invoiceId: String, otp: String): VerifyOtpResponse {
        logger.d { "verifyPhoneNumber($invoiceId)" }
        // The entered code is sent only as the value of this analytics event, which is serialized
        // by the injected Json into the POST body.
        val analytics = AnalyticsPayload(
            listOf(AnalyticsEvent("payment", "mobile_b_enter_otp", otp))
        )
        return networkClient.post(
            invoiceUrlPathProvider.verifyOtpUrl(invoiceId),
            defaultNetworkRequest(),
            json.encodeToString(analytics)
        ) { response -> parseVerifyOtp(json, response) }
    }

    override suspend fun requestOtp(invoiceId: String): RequestOtpResponse {
        logger.d { "requestSmsWithVerifyCode($invoiceId)" }
        // This event has the same shape as the verifyOtp one but has a different action and
        // carries no OTP value.
        val analytics = AnalyticsPayload(
            listOf(AnalyticsEvent("payment", "mobile_b_get_otp", ""))
        )
        return networkClient.post(
            invoiceUrlPathProvider.requestOtpUrl(invoiceId),
            defaultNetworkRequest(),
            json.encodeToString(analytics)
        ) { response -> parseRequestOtp(json, response) }
    }

    companion object {
        private fun parseFullInvoice(
            json: Json,
            response: NetworkResponse
        ) = ServiceFactory.parse(InvoiceApi::class.java, json.serializersModule, json, response.body).toDomain(
            RequestBodyWrapper(ResponseExtractor.extract(response))
        )

        private fun parseInvoice(
            json: Json,
            response: NetworkResponse
        ) = ServiceFactory.parse(InvoiceApi::class.java, json.serializersModule, json, response.body).toDomain(
            RequestBodyWrapper(ResponseExtractor.extract(response))
        )

        /**
         * The code here matches parseInvoice and parseFullInvoice; only the calling method and the
         * URL differ.
         */
        private fun parseInvoiceStatus(
            json: Json,
            response: NetworkResponse
        ) = ServiceFactory.parse(InvoiceApi::class.java, json.serializersModule, json, response.body).toDomain(
            RequestBodyWrapper(ResponseExtractor.extract(response))
        )

        private fun parsePostInvoice(
            json: Json,
            response: NetworkResponse
        ) = ServiceFactory.parse(PostInvoiceApi::class.java, json.serializersModule, json, response.body).toDomain(
            RequestBodyWrapper(ResponseExtractor.extract(response))
        )

        private fun parseRequestOtp(
            json: Json,
            response: NetworkResponse
        ) = ServiceFactory.parse(RequestOtpApi::class.java, json.serializersModule, json, response.body).toDomain(
            RequestBodyWrapper(ResponseExtractor.extract(response))
        )

        private fun parseVerifyOtp(
            json: Json,
            response: NetworkResponse
        ) = ServiceFactory.parse(VerifyOtpApi::class.java, json.serializersModule, json, response.body).toDomain(
            RequestBodyWrapper(ResponseExtractor.extract(response))
        )
    }
}
