package com.syvinor.shake.presentation;

/**
 * A screen a presenter drives.
 */
public interface BaseView {
}
