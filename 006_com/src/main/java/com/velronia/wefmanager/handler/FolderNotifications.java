/*
 * Manages per-folder notification entries for a request: handle checks the folder key, runs the
 * base handler, then routes the action to show, save or remove. Save and remove both look up the
 * folder through UserManager, change its notification list in place, persist every change with
 * UserManager.save(), and end by calling showNotifications, which fetches the folder again and
 * dispatches to the JSP. When the folder cannot be found, an attribute is set and the list view is
 * still rendered.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.wefmanager.bean.NotificationBean;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;

import java.util.List;

import unnamed.StringDecoder;

public class FolderNotifications extends SynaManHandler
{
	/*
	 * 				== Remove ==
	 */
	private void removeNotification(String folderPk)
	{
		// (1) Get the folder object
		FolderHolder folder = UserManager.getInstance().fetchFolderByPk(folderPk, request);
		// A missing folder sets a request attribute and still renders the list page, which sets
		// its own attribute for the missing folder as well.
		if ( folder == null)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showNotifications(folderPk);
			return;
		}

		String email = request.getParameter("");

		// (2) Let's remove this notification
		List<NotificationBean> notifications = folder.getNotifications();
		for ( int i = 0 ; i < notifications.size(); i++ )
		{
			NotificationBean notification = notifications.get(i);
			// Matching ignores case, so an entry stored in lower case still matches mixed-case
			// input; a null address never matches because equalsIgnoreCase returns false for null,
			// leaving the list unchanged.
			if ( notification.getEmail().equalsIgnoreCase(email))
			{
				notifications.remove(i);
				// Only the first match is removed; breaking straight after remove also keeps the
				// shifted indexes from skipping an element.
				break;
			}
		}

		// (3) Save the changes
		UserManager.getInstance().save();
		showNotifications(folderPk);
	}

	/*
	 * 				== Show ==
	 */
	private void showNotifications(String folderPk)
	{
		// (1) Get the folder object
		FolderHolder folder = UserManager.getInstance().fetchFolderByPk(folderPk, request );
		if ( folder == null)
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		else
			request.setAttribute(StringDecoder.decode(""), folder.getNotifications());

		// (2) Dispatch the request to JSP
		dispatchToJsp(StringDecoder.decode(""));
	}

	@Override
	public boolean handle()
	{
		String action 		= request.getParameter(StringDecoder.decode(""));
		String folderPk 	= request.getParameter(StringDecoder.decode(""));

		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][]{{"", "app"}, {StringDecoder.decode(""), response.encodeURL(StringDecoder.decode(""))}, {StringDecoder.decode(""), StringDecoder.decode("")}});

		// Without a folder key the error page is shown and the base handler is never run, though
		// the breadcrumbs above are already set.
		if ( folderPk == null)
		{
			displayInternalServerError();
			return true;
		}

        super.handle();
		if ( action == null )
			showNotifications(folderPk);
		else if ( action.equals(StringDecoder.decode("")))
			saveNotification(folderPk);
		else if ( action.equals(StringDecoder.decode("")))
			removeNotification(folderPk);
		else
			showNotifications(folderPk);
		return true;
	}

	private void saveNotification(String folderPk)
	{
		// (1) Get the folder object
		FolderHolder folder = UserManager.getInstance().fetchFolderByPk(folderPk, request);
		if ( folder == null)
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showNotifications(folderPk);
			return;
		}

		// (2) Does this email already exist? If so, set the flags otherwise create it
		String email = request.getParameter("");
        boolean allowUpload = ( null != request.getParameter( StringDecoder.decode("") ));
        boolean allowDownload = ( null != request.getParameter( StringDecoder.decode("") ));
        // A missing address becomes empty so the validity check always gets a non-null string.
        if ( email == null)
			email = "";

		// (2.1) Check for valid email
		if ( !JavaMailWrapper.isValidEmail(email))
		{
			request.setAttribute(StringDecoder.decode(""), email + StringDecoder.decode(""));
			showNotifications(folderPk);
			return;
		}

		// (2.2) Unique email
        List<NotificationBean> notifications = folder.getNotifications();
        boolean emailExists = false;
        for ( int i = 0 ; i < notifications.size(); i++ )
        {
        	// An existing entry, matched case-insensitively, only gets its two flags replaced, so
        	// one address never appears twice.
        	if ( notifications.get(i).getEmail().equalsIgnoreCase(email))
        	{
        		emailExists = true;
        		notifications.get(i).setDownload(allowDownload);
        		notifications.get(i).setUpload(allowUpload);
        		break;
        	}
        }

		// (3) Add to the folder object
        if ( !emailExists)
        {
        	NotificationBean notification = new NotificationBean();
        	notification.setEmail(email.toLowerCase());		// All notifications are stored in lower case
        	notification.setDownload(allowDownload);
        	notification.setUpload(allowUpload);

        	folder.getNotifications().add(notification);
        }

		// (4) Save the changes
		UserManager.getInstance().save();

		showNotifications(folderPk);
	}
}
