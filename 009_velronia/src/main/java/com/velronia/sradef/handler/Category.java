/*
 * Manages categories. With no sb value it shows ManageCategory.jsp with a root-only option list.
 * On Add it checks the parent, builds the new category's PARENTTREE and inserts it, then goes back
 * through the controller.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.CategoryOptionBuilder;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.sql.SQLException;

/**
 * Handler for adding/manipulating categories in the application
 */
public class Category extends WorkerHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velronia.sradef.servlet.helper.WorkerHandler#handle()
	 */
	@Override
	public boolean handle() {
		// check which submit button was used
		String sb = request.getParameter("sb");
		// A missing parameter and the literal text "null" are treated the same, since the redirect
		// after Add sends sb=null to show this page again.
		if (sb == null || sb.equals("null")) {
			// build option for existing categories
			CategoryOptionBuilder optionBuilder = new CategoryOptionBuilder(
					dbConnection);
			// set category options
			request.setAttribute("categoryOptions", optionBuilder
					.buildOptions());
			// show manage category page
			dispatchToJsp("ManageCategory.jsp");
			return true;
		} else if (sb.equals("Add")) {
			String catDesc = request.getParameter("txt_catDesc");
			String parCatId = request.getParameter("sel_parent");
			int parId = -1;

			try {
				// A non-numeric or missing sel_parent ends here with an error page; -1, the ROOT
				// option, is accepted as a top-level parent.
				parId = Integer.parseInt(parCatId);
			} catch (Exception e) {
				// invalid input
				displayError("Invalid input error",
						"Supplied input is not valid. Specify a valid parent ID");
				return true;
			}

			ExCATEGORY exCAT = new ExCATEGORY(dbConnection);
			try {
				String tree = "root";
				if (parId >= 0) {
					boolean found = exCAT.fetchByPk(new Integer(parId));

					if (!found) {
						// invalid ID supplied
						displayError("Invalid input error",
								"Provided category ID was not found.");
						return true;
					}
					// The tree is the parent's own tree plus its ID, e.g. PARENTTREE "root" and
					// CATID 5 give "root.5".
					tree = exCAT.getPARENTTREE() + "."
							+ exCAT.getCATID().toString();
				}

				// A fresh object is used so that the insert does not start from the fetched
				// parent's values.
				exCAT = new ExCATEGORY(dbConnection);
				exCAT.setDESCRIPTION(catDesc);
				exCAT.setPARENTID(Integer.valueOf(parId));
				exCAT.setPARENTTREE(tree);
				exCAT.insert();
			} catch (SQLException e) {
				LoggingFW.log(40000, this, "Unable to insert category",
						e);
			}

			dispatchToJsp(StaticConfig.getInstance().getControllerPath() + "?operation=manageCategory&message=Category Added Successfully&sb=null");
			return true;
		}

		// Any other sb value is left unhandled and reported with false.
		return false;
	}
}
