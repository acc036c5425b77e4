/*
 * A serializable class that declares no fields or methods of its own.
 */
package com.zalmevel.publishkit.histroy.service.dto;

import java.io.Serializable;

public class InitFreshDataTaskInfo implements Serializable {
}
