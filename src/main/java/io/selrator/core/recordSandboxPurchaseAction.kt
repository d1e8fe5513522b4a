/*
 * Records a sandbox purchase with the backend; a failure is only logged.
 */
package io.selrator.core

import android.util.Log
import org.json.JSONObject

internal suspend fun recordSandboxPurchaseAction(dc: DependencyContainer, productId: String, userId: String?, orderId: String?) {
  try {
    val body = JSONObject().put("product_id", productId).put("app_user_id", userId).put("order_id", orderId)
    dc.apiClient.edgeFunctionPost("record-sandbox-purchase", body)
  } catch (e: Exception) {
    Log.w("SelraTor", "Failed to record sandbox purchase: ${e.message}")
  }
}
