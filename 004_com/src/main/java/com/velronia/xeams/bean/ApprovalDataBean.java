/*
 * Adds nothing to ApprovalTransformBase and exposes that type under a bean-package name.
 */
package com.velronia.xeams.bean;

import com.velronia.xeams.transformers.ApprovalTransformBase;

public class ApprovalDataBean extends ApprovalTransformBase {
}
