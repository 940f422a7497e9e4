/*
 * Manages the category tree of the current site. handle reads a method parameter and routes to
 * listing, inserting, the category page, deleting or updating, and returns false for any value it
 * does not recognise. On their normal path, insert, update and delete end by calling
 * listCategories. That method stores the site's category tree and the loaded rows in the request
 * and dispatches to the listing JSP. All database work goes through ExCATEGORY and TreeBuilder on
 * the handler's dbConnection, and SQL failures are logged through LoggingFW.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.TreeBuilder;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.PageHelper;

import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * This class is responsible to receive request parameters, re-process them,
 * validate them and redirect them accordingly.
 * 
 */
public class Category extends BaseRequestHandler {

	/**
	 * Shows the category page.
	 */
	private void showCategoryPage() {
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * The user wants to delete a category.
	 * 
	 * @param siteName site name
	 */
	private void deleteCategory(String siteName) {
		// Integer.parseInt throws NumberFormatException for a missing or non-numeric id, and that
		// exception is not caught in this method.
		int id = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		ExCATEGORY category = new ExCATEGORY(dbConnection);
		try {
            // A missing row is not treated as an error. delete runs only when fetchByPk finds the
            // category, and the list is shown either way.
            if (category.fetchByPk(new Integer(id))) {
                category.delete();
            }
            listCategories(siteName);
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}
	
	
	/**
	 * The default method. Depending on the first parameter value on the URL,
	 * it comes here and accordingly direct to relevant module.
	 */
	@Override
	public boolean handle() {
		String method = request.getParameter(StringDecoder.decode(""));
		String siteName = SiteManager.getInstance().getSiteName(request);

		// A null method and the first named value both lead to the listing, which makes listing
		// the default action.
		if (method == null || method.equals(StringDecoder.decode(""))) {
			this.listCategories(siteName);
		}
		else
		if (method.equals(StringDecoder.decode(""))) {
			this.insertCategory(siteName);
		}
		else
		if (method.equals(StringDecoder.decode(""))) {
			this.showCategoryPage();
		}
		else
		if (method.equals(StringDecoder.decode(""))) {
			this.deleteCategory(siteName);
		}
		else
		if (method.equals(StringDecoder.decode(""))) {
			this.updateCategory(siteName);
		}
		else
			return false;
		
		// true tells the caller that one of the branches above handled the request.
		return true;
	}

	/**
	 * The user wants to update a category.
	 * 
	 * @param siteName site name
	 */
	private void updateCategory(String siteName) {
		String description = request.getParameter(StringDecoder.decode(""));
		// An empty or absent description is rejected before any database access.
		if (description == null || description.isEmpty()) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		ExCATEGORY category = new ExCATEGORY(dbConnection);
		try {
            // The id is parsed inside the try, so a bad id is caught and logged as a
            // NumberFormatException.
            if (category.fetchByPk(new Integer(request.getParameter(StringDecoder.decode(""))))) {
                category.setDESCRIPTION(description);
                category.post();
            }
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
		listCategories(siteName);
	}

	/**
	 * The user wants to add a new category.
	 * 
	 * @param m_siteName site name
	 */
	private void insertCategory(String m_siteName) {
		String desc = request.getParameter(StringDecoder.decode(""));
		String parentId = request.getParameter(StringDecoder.decode(""));
		String xTree = "";
		// A negative parsed id skips the parent lookup and produces a top-level category with an
		// empty tree. A value that cannot be parsed returns early instead.
		int p_id = -1;

		try {
			p_id = Integer.parseInt(parentId);
		} catch (Exception e) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		ExCATEGORY category = new ExCATEGORY(dbConnection);

		try {
			if (p_id >= 0) {
				if (!category.fetchByPk(new Integer(p_id))) {
					displayError(StringDecoder.decode(""), StringDecoder.decode(""));
					return;
				}
				// The child's tree is the parent's tree, then a separator, then the parent's id.
				// For example, a parent with tree T and id 7 gives T, separator, 7.
				xTree = category.getPARENTTREE() + StringDecoder.decode("")
						+ category.getCATID().toString();
			}

			// A fresh object is used so the inserted row does not carry over the parent's fields.
			category = new ExCATEGORY(dbConnection);
			category.setDESCRIPTION(desc);
			category.setPARENTID(p_id);
			category.setPARENTTREE(xTree);

			// An empty site name is stored as null.
			if (m_siteName != null && m_siteName.length() > 0)
				category.setSITENAME(m_siteName);
			else
				category.setSITENAME(null);

			category.insert();
		} catch (SQLException e) {
			// A failed insert is only logged, and the listing below is still shown.
			LoggingFW.log(40000, this, StringDecoder.decode(""), e);
		}
		this.listCategories(m_siteName);
	}


	/**
	 * Lists the categories defined.
	 * 
	 * @param siteName site name
	 */
	private void listCategories(String siteName) {
		TreeBuilder tree = new TreeBuilder(dbConnection);
		int count;

		// The category tree is stored before the rows are loaded, so it is set even if loadRows
		// fails.
		request.setAttribute(StringDecoder.decode(""), tree.getCategoryTree(siteName));

		try {
			// The query is the site prefix plus a fixed suffix. The tree object is stored in the
			// request only when at least one row is loaded.
			if ((count = tree.loadRows(PageHelper.getSitePrefix(siteName)
					+ StringDecoder.decode(""))) > 0) {
				request.setAttribute(StringDecoder.decode(""), tree);
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
}
