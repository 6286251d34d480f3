/*
 * An empty class with no fields; only its type is carried.
 */
package com.pelravex.core.action;

public class RemoveAccountAvatar {
}
