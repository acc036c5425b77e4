package com.zalmevel.teams.domain.user;

import java.io.Serializable;

/**
 * Stand-in for the platform's employee entity; none of its members is used here.
 */
public class SimpleEmployee implements Serializable {
}
