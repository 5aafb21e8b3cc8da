/*
 * Subclass that adds nothing and inherits all behavior from AccessibilityService.
 */
package com.raltanor.notify.services;

public class AccessibilityServiceJB extends AccessibilityService{
}
