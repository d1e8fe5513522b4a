/*
 * Converts field by field between Room rows and the domain types of the purchase queue and the
 * dead-letter store. This lets the DAOs work with entities while callers see only QueuedPurchase
 * and Entry values.
 */
@file:JvmName("SelraTorDatabaseKt")

package io.selrator.storage

/**
 * idempotencyKey is not passed here, unlike in toEntity, so the stored key column is not copied
 * into the domain object by this mapping.
 */
internal fun QueuedPurchaseEntity.toDomain(): PurchaseQueue.QueuedPurchase = PurchaseQueue.QueuedPurchase(
    receiptToken = receiptToken,
    productId = productId,
    purchaseTime = purchaseTime,
    orderId = orderId,
    packageName = packageName,
    attemptCount = attemptCount,
    lastAttempt = lastAttempt,
    appUserId = appUserId,
    platform = platform,
    country = country,
    ownershipType = ownershipType,
    priceLocal = priceLocal,
    currency = currency,
    storeOfferId = storeOfferId,
    storeOfferType = storeOfferType,
    isInIntroOfferPeriod = isInIntroOfferPeriod,
    externalUpdatedAtMs = externalUpdatedAtMs,
    receiptOriginalJson = receiptOriginalJson,
    receiptSignature = receiptSignature,
    willAutoRenew = willAutoRenew
)

/**
 * Writes every domain field, including idempotencyKey, so a row saved from a QueuedPurchase keeps
 * that key.
 */
internal fun PurchaseQueue.QueuedPurchase.toEntity(): QueuedPurchaseEntity = QueuedPurchaseEntity(
    idempotencyKey = idempotencyKey,
    receiptToken = receiptToken,
    productId = productId,
    purchaseTime = purchaseTime,
    orderId = orderId,
    packageName = packageName,
    attemptCount = attemptCount,
    lastAttempt = lastAttempt,
    appUserId = appUserId,
    platform = platform,
    country = country,
    ownershipType = ownershipType,
    priceLocal = priceLocal,
    currency = currency,
    storeOfferId = storeOfferId,
    storeOfferType = storeOfferType,
    isInIntroOfferPeriod = isInIntroOfferPeriod,
    externalUpdatedAtMs = externalUpdatedAtMs,
    receiptOriginalJson = receiptOriginalJson,
    receiptSignature = receiptSignature,
    willAutoRenew = willAutoRenew
)

internal fun DeadLetterEntity.toDomain(): DeadLetterStore.Entry = DeadLetterStore.Entry(
    orderId = orderId,
    productId = productId,
    appUserId = appUserId,
    attemptCount = attemptCount,
    firstQueuedAtMs = firstQueuedAtMs,
    movedAtMs = movedAtMs,
    reason = reason
)
