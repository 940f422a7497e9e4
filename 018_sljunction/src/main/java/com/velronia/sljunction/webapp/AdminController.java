/*
 * Routes every GET and POST to one AdminWorker kept in the HTTP session, creating it on the
 * session's first request. The worker gets the current request and response before processRequest
 * runs, and all three calls happen under a lock on the worker.
 */
package com.velronia.sljunction.webapp;

import com.velronia.sljunction.webapp.helper.AdminWorker;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The web admin's servlet: hands each request to the session's AdminWorker, which keeps the
 * login state.
 */
public class AdminController extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // true creates a session when the request has none, so there is always a place to keep the
        // worker.
        HttpSession session = request.getSession(true);
        AdminWorker worker = (AdminWorker) session.getAttribute("AdminWorker");
        if (worker == null) {
            worker = new AdminWorker(this);
            session.setAttribute("AdminWorker", worker);
        }
        // The lock stops two concurrent requests of one session from overwriting each other's
        // request and response before processing.
        synchronized (worker) {
            worker.setRequest(request);
            worker.setResponse(response);
            worker.processRequest();
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
}
