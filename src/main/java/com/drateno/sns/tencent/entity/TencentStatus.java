/*
 * Declares an empty class: no fields and no methods, only the default constructor.
 */
package com.drateno.sns.tencent.entity;

public class TencentStatus {
}
