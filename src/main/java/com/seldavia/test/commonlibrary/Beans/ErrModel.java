/*
 * Declares no fields or methods; it carries only its type.
 */
package com.seldavia.test.commonlibrary.Beans;

public class ErrModel {
}
