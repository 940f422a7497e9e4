/*
 * Shows the serial-number entry form, or passes a save request to the "saves" handler through the
 * worker.
 */
package com.velronia.syntail.handler;

import com.velronia.sradef.servlet.helper.WorkerHandler;

public class EnterSerialNumber extends WorkerHandler
{

	@Override
	public boolean handle()
	{
		String tab = null;
		// /////////////////////////////////////////////////////////////////////
		// If save was requested, forward to the save operation
		// /////////////////////////////////////////////////////////////////////
		tab = request.getParameter("st");
		if (tab != null && tab.equals("save")) {
			// The same request and response are passed on, so this handler renders nothing itself
			// when saving.
			worker.processRequest("saves", request, response);
		} else {
			// /////////////////////////////////////////////////////////////////
			// Otherwise, by default, show the form
			// /////////////////////////////////////////////////////////////////

			request.setAttribute("showFileOpenDlg", "true");
			dispatchToJsp("EnterSerialNumber.jsp");
		}
		return true;
	}
}
