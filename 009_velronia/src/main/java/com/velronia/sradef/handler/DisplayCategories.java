package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.CategoryOptionBuilder;
import com.velronia.sradef.db.ExCATEGORY;
import com.velronia.sradef.db.MapCategoryLister;
import com.velronia.sradef.helper.CategoryHelper;
import com.velronia.sradef.servlet.helper.WorkerHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays the entire category information from database
 */
public class DisplayCategories extends WorkerHandler {

	/**
	 * @param categories
	 *            The list to which one CategoryHelper per loaded row is added
	 * @param mapCategoryLister
	 *            The MapCategoryLister objects for iteration through
	 *            categories
	 */
	private static void appendCategories(List categories,
			MapCategoryLister mapCategoryLister) {
		CategoryHelper catHelper;
		do {
			catHelper = new CategoryHelper();
			mapCategoryLister.getCurrent();
			mapCategoryLister.getCurrent();
			mapCategoryLister.getCurrent();
			new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath())).append("?id=")
					.append(mapCategoryLister.getCurrent().getId()).toString();
			categories.add(catHelper);
		} while (mapCategoryLister.next());
	}

	/**
	 * Find category by its description. Returns null if not found
	 * 
	 * @param categoryDesc
	 *            The description of the category
	 * @return {@link ExCATEGORY}
	 */
	private ExCATEGORY findCategory(String categoryDesc) {
		ExCATEGORY category = new ExCATEGORY(dbConnection);
		try {
			boolean found = category.findByDescription(categoryDesc);
			if (!found) {
				// Category not found
				return null;
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}

		return category;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velronia.sradef.servlet.helper.WorkerHandler#handle()
	 */
	@Override
	public boolean handle() {
		String categoryId = request.getParameter("cid");
		String recursiveStr = request.getParameter("rcr");
		if (recursiveStr == null)
			recursiveStr = "3";
		int recursive;
		ExCATEGORY parent;
		int parentID;
		try {
			// check if valid recursive value
			recursive = Integer.parseInt(recursiveStr);
		} catch (NumberFormatException e) {
			displayError("Incomplete request",
					"A required parameter is missing from the request.");
			return true;
		}

		if (categoryId == null) {
			displayError("Incomplete request",
					"A required parameter is missing from the request.");
			return true;
		}

		try {
			parentID = Integer.parseInt(categoryId);
			// find the parent category, is category id is supplied
			parent = new ExCATEGORY(dbConnection);
			if (!parent.loadById(Integer.valueOf(parentID))) {
				parent = null; // by default, top level is viewed
			}

		} catch (NumberFormatException nfe) {
			// assume, category description is supplied
			parent = findCategory(categoryId);
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return true;
		}

		MapCategoryLister mapCatLister;
		CategoryOptionBuilder categoryLoader;
		String tree;
		String desiredCategoryId;
		int catCount;
		List categories = new ArrayList(100);

		if (parent == null) {
			tree = "root";
			desiredCategoryId = "-1";
		} else {
			tree = parent.getParentTree();
			desiredCategoryId = parent.getCategoryId().toString();
		}

		try {
			catCount = 0;
			mapCatLister = new MapCategoryLister(dbConnection);
			switch (recursive) {
			case 1:
			case 2:
				// Find all categories for current categoryId
				catCount = mapCatLister.loadCategories("CATID = " + desiredCategoryId);
				break;

			case 3:
				// Find all categories for current categoryId and its subtree
				// (including the first level).
				catCount = mapCatLister.loadCategories("CATTREE like '" + tree + "%' order by CATTREE");
				break;

			default:
				LoggingFW.log(40000, this, "Invalid value for recursive was submitted.");
				displayInternalServerError();
				return true;
			}

			// now add the categories
			if (catCount > 0)
				appendCategories(categories, mapCatLister);

			switch (recursive) {
			case 1:
				break;

			case 2:
			case 3:
				// load the categories below the current tree
				categoryLoader = new CategoryOptionBuilder(dbConnection);
				catCount = categoryLoader.loadRows("PARENTTREE like '" + tree + "%'");

				if (catCount > 0) {
					// iterate over categories...
					do {
						new CategoryHelper();
						categoryLoader.getCurrent();
						categoryLoader.getCurrent();
						new StringBuilder(String.valueOf(StaticConfig.getInstance().getControllerPath()))
								.append("?operation=showcats&cid=").append(categoryLoader.getCurrent().getCategoryId())
								.append("&rcr=").append(recursive).toString();
					} while (categoryLoader.next());
				}
				break;
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return true;
		}

		if (parent == null)
			request.setAttribute("catHeader", "");
		else
			request.setAttribute("catHeader", parent.getDescription());

		request.setAttribute("pages", categories);

		dispatchToJsp("DisplayCategory.jsp");

		return true;
	}
}
