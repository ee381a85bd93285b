/*
 * Stand-in for the Facebook SDK's GraphUser: the user of an open stand-in Session.
 */
package com.facebook.model;

public class GraphUser {
}
