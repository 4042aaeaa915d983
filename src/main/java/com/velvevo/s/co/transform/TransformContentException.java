package com.velvevo.s.co.transform;

/**
 * Failure of a content transformation.
 */
public class TransformContentException extends Exception {
}
