/*
 * Holds one user's identifiers, token, locale, currency and contact fields as read-only values,
 * with no logic of its own.
 */
package com.torrinor.app.bean

/**
 * As a data class, equals, hashCode and copy use all thirteen properties, and since CreateTimeSpan
 * is typed Any, its comparison uses whatever object it holds at runtime.
 */
data class UserInfoBean(
    val CampaignId: String,
    val Code: Int,
    val CreateTimeSpan: Any,
    val CurrencyName: String,
    val Internation: String,
    val InternationName: String,
    val Locale: String,
    val Token: String,
    val UserId: String,
    val UserName: String,
    val countryCode: String,
    val mobile: String,
    val snsCode: String
)
