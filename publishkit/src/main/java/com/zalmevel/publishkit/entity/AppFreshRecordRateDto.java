/*
 * A serializable class that declares no fields or methods of its own.
 */
package com.zalmevel.publishkit.entity;

import java.io.Serializable;

public class AppFreshRecordRateDto implements Serializable {
}
