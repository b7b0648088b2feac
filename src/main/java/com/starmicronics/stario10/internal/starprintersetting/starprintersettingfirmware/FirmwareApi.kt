/*
 * Fetches a firmware information list or a firmware image for one printer model from a web API,
 * and posts client information to it. The three public calls each build a URL from a
 * Base64-encoded constant plus an optional encoded query. They hand it to a GET or POST helper,
 * which retries once with a second functions key only when the first gets HTTP 401. Each helper
 * writes its status, and for GET the body, into shared Ref boxes, which map HTTP codes and
 * exceptions onto ResultStatus. Only a body that fails to parse as JSON ends in a thrown
 * exception.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogHelper
import com.starmicronics.stario10.internal.printerspec.PrinterSpec
import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class FirmwareApi {

    /**
     * Outcome of one API call: 400 gives RequestError, 401 gives AuthenticationError, any thrown
     * exception gives NetworkError, and other codes or an empty GET body give CommunicationError.
     */
    internal enum class ResultStatus {
        Success,
        NetworkError,
        CommunicationError,
        RequestError,
        AuthenticationError,
    }

    companion object FirmwareClient {

        /**
         * Returns the parsed list only on Success with a body; any other status comes back with an
         * empty list, so callers must check the status before treating the empty list as "no
         * firmware".
         */
        internal fun fetchFirmwareInfo(detailModel: PrinterSpec): Pair<ResultStatus, List<FirmwareInfo>> {
            var firmwareInfo = listOf<FirmwareInfo>()
            val queryItems = mapOf("model" to detailModel.displayName)
            val baseUrl = URL(FirmwareConstants.Base64Decoder.decodeBase64(FirmwareConstants.FIRMWARE_INFO_URL))
            val webApiUrl = appendQuery(baseUrl, queryItems)

            val (result, data) = fetchWithFallbackKeys(webApiUrl)

            if (result == ResultStatus.Success && data != null) {
                try {
                    // The body is decoded as UTF-8 text and must match JsonFirmwareInfoList, else
                    // the catch below logs and throws.
                    firmwareInfo = Json.decodeFromString<JsonFirmwareInfoList>(data.toString(Charsets.UTF_8)).firmwareInfo
                } catch (e: Exception) {
                    val exception = StarIO10UnknownException(StarIO10ErrorMessage.getUnexpectedStateMessage())
                    LogHelper.getFormatter().forClass(this).log {
                        LogHelper.getFormatter().format(exception)
                    }
                    throw exception
                }
            }

            return Pair(result, firmwareInfo)
        }

        /**
         * The raw body bytes are the firmware image; on any non-Success status the data is null.
         */
        internal fun fetchFirmware(detailModel: PrinterSpec): Pair<ResultStatus, ByteArray?> {
            val queryItems = mapOf("model" to detailModel.displayName)
            val baseUrl = URL(FirmwareConstants.Base64Decoder.decodeBase64(FirmwareConstants.FIRMWARE_DATA_URL))
            val webApiUrl = appendQuery(baseUrl, queryItems)

            val (result, data) = fetchWithFallbackKeys(webApiUrl)
            val firmwareData = if (result == ResultStatus.Success) data else null

            return Pair(result, firmwareData)
        }

        internal fun sendClientInfo(request: FirmwareClientInfo): ResultStatus {
            val baseUrl = URL(FirmwareConstants.Base64Decoder.decodeBase64(FirmwareConstants.CLIENT_INFO_URL))
            // No query items, so the URL stays exactly the decoded base URL.
            val webApiUrl = appendQuery(baseUrl)

            return postWithFallbackKeys(webApiUrl, request.toJson())
        }

        /**
         * Each key and value is form-encoded, so a space becomes "+"; for example model "TSP100
         * IV" gives "base?model=TSP100+IV", while an empty map leaves the base URL untouched.
         */
        private fun appendQuery(baseUrl: URL, queryItems: Map<String, String> = emptyMap()): URL {
            val query = queryItems.map {
                "${URLEncoder.encode(it.key, "utf-8")}=${URLEncoder.encode(it.value, "utf-8")}"
            }
            var urlString = baseUrl.toString()
            if (query.isNotEmpty()) {
                urlString += "?" + query.joinToString("&")
            }
            return URL(urlString)
        }

        private fun fetchWithFallbackKeys(webApiUrl: URL): Pair<ResultStatus, ByteArray?> {
            // Boxes let doGet report both status and body back to this caller; NetworkError is
            // only the starting value, since every path in doGet overwrites it.
            val result = Ref.ObjectRef<ResultStatus>()
            result.element = ResultStatus.NetworkError
            val data = Ref.ObjectRef<ByteArray?>()

            doGet(webApiUrl, result, data, FirmwareConstants.PRIMARY_FUNCTIONS_KEY)
            // Retry with the second key when the first one is rejected.
            if (result.element == ResultStatus.AuthenticationError) {
                // Runs at most once; data stays null after a 401, so a fallback success supplies
                // the only body.
                doGet(webApiUrl, result, data, FirmwareConstants.FALLBACK_FUNCTIONS_KEY)
            }

            return Pair(result.element, data.element)
        }

        private fun doGet(
            webApiUrl: URL,
            result: Ref.ObjectRef<ResultStatus>,
            data: Ref.ObjectRef<ByteArray?>,
            key: String
        ) {
            // Opening the connection is outside the try, so only connect, status and reading are
            // mapped to NetworkError.
            val connection = webApiUrl.openConnection() as HttpURLConnection
            // Each attempt gets up to 10 seconds to connect and 10 seconds between reads.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", userAgent)
            // The header value is the decoded key, so the two keys differ only here between
            // attempts.
            connection.setRequestProperty("X-Functions-Key", FirmwareConstants.Base64Decoder.decodeBase64(key))

            try {
                connection.connect()

                if (connection.responseCode == 200) {
                    val inputStream = connection.inputStream
                    val bufferedInputStream = BufferedInputStream(inputStream, 8192)
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    val buffer = ByteArray(10240)
                    var bytesRead: Int
                    // Copies the whole body into memory in 10240-byte chunks until read returns
                    // -1.
                    while (bufferedInputStream.read(buffer).also { bytesRead = it } != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead)
                    }
                    val bytes = byteArrayOutputStream.toByteArray()

                    bufferedInputStream.close()
                    byteArrayOutputStream.close()

                    // A 200 with a zero-length body is treated as a CommunicationError, so Success
                    // always carries non-empty bytes.
                    if (bytes.isNotEmpty()) {
                        result.element = ResultStatus.Success
                        data.element = bytes
                    } else {
                        result.element = ResultStatus.CommunicationError
                    }
                } else if (connection.responseCode == 400) {
                    result.element = ResultStatus.RequestError
                } else if (connection.responseCode == 401) {
                    result.element = ResultStatus.AuthenticationError
                } else {
                    result.element = ResultStatus.CommunicationError
                }
            } catch (e: Exception) {
                LogHelper.getFormatter().forClass(this).log {
                    LogHelper.getFormatter().format(e)
                }
                result.element = ResultStatus.NetworkError
            }
        }

        private fun postWithFallbackKeys(webApiUrl: URL, json: String): ResultStatus {
            // Same single-retry scheme as fetchWithFallbackKeys, but only the status is returned
            // and no response body is read.
            val result = Ref.ObjectRef<ResultStatus>()
            result.element = ResultStatus.NetworkError

            doPost(webApiUrl, json, result, FirmwareConstants.PRIMARY_FUNCTIONS_KEY)
            // Retry with the second key when the first one is rejected.
            if (result.element == ResultStatus.AuthenticationError) {
                doPost(webApiUrl, json, result, FirmwareConstants.FALLBACK_FUNCTIONS_KEY)
            }

            return result.element
        }

        private fun doPost(
            webApiUrl: URL,
            json: String,
            result: Ref.ObjectRef<ResultStatus>,
            key: String
        ) {
            val connection = webApiUrl.openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.requestMethod = "POST"
            connection.setRequestProperty("User-Agent", userAgent)
            connection.setRequestProperty("X-Functions-Key", FirmwareConstants.Base64Decoder.decodeBase64(key))
            connection.setRequestProperty("Content-Type", "application/json")

            try {
                // Requesting the output stream opens the connection, so the JSON body is sent
                // before the status is read.
                val writer = BufferedWriter(OutputStreamWriter(connection.outputStream, "UTF-8"))
                writer.write(json)
                writer.close()

                connection.connect()

                when (connection.responseCode) {
                    // Both 200 and 201 count as Success; 404 and any other code give
                    // CommunicationError.
                    200 -> result.element = ResultStatus.Success
                    201 -> result.element = ResultStatus.Success
                    400 -> result.element = ResultStatus.RequestError
                    401 -> result.element = ResultStatus.AuthenticationError
                    404 -> result.element = ResultStatus.CommunicationError
                    else -> result.element = ResultStatus.CommunicationError
                }
            } catch (e: Exception) {
                LogHelper.getFormatter().forClass(this).log {
                    LogHelper.getFormatter().format(e)
                }
                result.element = ResultStatus.NetworkError
            }
        }

        /**
         * Built anew on each access: decoded first part, a space, then the decoded second part
         * with a version string appended directly.
         */
        private val userAgent: String
            get() {
                return FirmwareConstants.Base64Decoder.decodeBase64(FirmwareConstants.USER_AGENT_FIRST_PART) + " " +
                        FirmwareConstants.Base64Decoder.decodeBase64(FirmwareConstants.USER_AGENT_SECOND_PART) + "1.11.1"
            }
    }
}
