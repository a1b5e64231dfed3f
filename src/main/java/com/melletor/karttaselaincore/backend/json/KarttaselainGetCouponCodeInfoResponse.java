package com.melletor.karttaselaincore.backend.json;

/**
 * Holds a coupon's description and an optional, nullable expiration date.
 */
public class KarttaselainGetCouponCodeInfoResponse
{
	public String coupon_description;
	public Long expiration_date;
}
