/*
 * A serializable class that declares no fields or methods of its own.
 */
package com.zalmevel.publishkit.api.entry;

import java.io.Serializable;

public class Server implements Serializable {
}
