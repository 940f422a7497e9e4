package com.velronia.sradef.interfaces;

import com.velronia.sradef.servlet.helper.AdminWorker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <li><b>Purpose:</b> An extensible interface for inserting custom logic in
 * request processing.
 */
public interface RequestFilter {
    public boolean handle(AdminWorker rctx, HttpServletRequest req, HttpServletResponse res);
}
