package com.velronia.wefmanager.upload;

import com.velronia.task.FileCheck;

/**
 * Lets a running chunk upload be cancelled.
 */
public interface CancelCheck extends FileCheck {

    public boolean isCancelled();
}
