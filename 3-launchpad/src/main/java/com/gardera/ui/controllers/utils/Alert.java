/*
 * Declares an empty class in the controller utilities package, with no members.
 */
package com.gardera.ui.controllers.utils;

public class Alert
{
}
