/*
 * Web handler that manages CIFS mount records held by the CifsManager singleton. handle() first
 * gates on the license type, then routes on an action parameter to add a mount, remove one or
 * mount one by list position, falling back to a plain listing. Every path ends in listMounts(),
 * which wraps each holder in a CifsInfoHolderBean and dispatches to an OS-specific JSP. The shared
 * state is the manager's holder list, whose order ties the index used by showMountStatus() to the
 * rows that listMounts() renders.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.cifs.CifsManager;
import com.velronia.commons.cifs.CifsHolder;
import com.velronia.commons.cifs.MountResult;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.FileUtil;
import com.velronia.wefmanager.bean.CifsInfoHolderBean;
import com.velronia.wefmanager.bean.LicBean;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class CifsMounts extends SynaManHandler
{
	private void addMount()
	{
		String friendlyName = request.getParameter( "friendlyName");
		String hostName     = request.getParameter( "hostName");
		String userId       = request.getParameter( "userID");
		String password     = request.getParameter( "password");
		String type         = request.getParameter( "fileSystemType");
		String options      = request.getParameter( "mountOptions");
		String mountToPath  = request.getParameter( "mountToPath");

		// The manager returns a new or existing holder for these values before the optional
		// settings are applied; a null fileSystemType or mountOptions parameter skips its setter,
		// so the holder keeps whatever value it already had.
		CifsHolder holder = CifsManager.getInstance().addOrUpdateHolder( friendlyName, hostName, userId, password, mountToPath);
		if( type != null)
		{
			holder.setFileSystemType( type);
		}
		
		if( options != null)
		{
			holder.setMountOptions( options);
		}

		StringBuffer sOutBuf = new StringBuffer();
		StringBuffer sErrBuf = new StringBuffer();
		StringBuffer sErrBuf2 = new StringBuffer();

		// Any nonzero return from runMount counts as failure; the three buffers it fills are
		// joined, with decoded separators, into errorMsg and the holder gets state 2, while a zero
		// return sets state 1.
		if( CifsManager.getInstance().runMount( friendlyName, sOutBuf, sErrBuf, sErrBuf2) !=  0)
		{
			request.setAttribute( "errorMsg", new StringBuilder( StringDecoder.decode( ""))
				.append( sOutBuf.toString()).append( StringDecoder.decode( "")).append( sErrBuf.toString()).append( StringDecoder.decode( "")).append( sErrBuf2.toString()).toString());
			holder.setState( 2);
		}
		else
		{
			holder.setState( 1);
		}
		// Relisting here both renders the result page and carries any errorMsg set above to the
		// JSP.
		this.listMounts();
	}

	private void listMounts()
	{
		// Holders are wrapped in the order the manager returns them; showMountStatus() later
		// resolves a submitted index against the same list.
		List< CifsHolder > list = CifsManager.getInstance().getHolders();		// Get the mounts
		List< CifsInfoHolderBean > items = new ArrayList< CifsInfoHolderBean>();

		for( CifsHolder holder : list)
		{
			items.add( new CifsInfoHolderBean( holder));
		}
		request.setAttribute( StringDecoder.decode( ""), items);

		// Only the Windows branch also exposes the free drive letters; an OS that is neither
		// Windows, Linux nor Mac gets an error page and no JSP.
		if( OSInfo.isWindows())
		{
			request.setAttribute( StringDecoder.decode( ""), "windows");
			request.setAttribute( StringDecoder.decode( ""), CifsManager.getInstance().freeDriveLetters());
			dispatchToJsp( StringDecoder.decode( ""));
		}
		else if( OSInfo.isLinux() )
		{
			request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));
			dispatchToJsp( StringDecoder.decode( ""));
		}
		else if( OSInfo.isMac() )
		{
			request.setAttribute( StringDecoder.decode( ""), "mac");
			dispatchToJsp( StringDecoder.decode( ""));
		}
		else
		{
			displayError( StringDecoder.decode( ""), StringDecoder.decode( ""));
		}
	}

	private void showMountStatus()
	{
		String index = request.getParameter( StringDecoder.decode( ""));
		// A missing or non-numeric index parses to -1, so no mount is attempted and only the
		// listing is shown.
		int idx = FileUtil.parseInt( index, -1);
		if( idx >= 0)
		{
			CifsHolder holder = (CifsHolder) CifsManager.getInstance().getHolders().get( idx);
			MountResult mountResult = CifsManager.getInstance().mountHolder( holder);
			
			// Output and error are exposed only when non-null and non-empty, so a quiet mount
			// leaves the listing without messages.
			if( mountResult.getOutput() != null && mountResult.getOutput().length() > 0)
			{
				request.setAttribute( "errorMsg", mountResult.getOutput());
			}
			if( mountResult.getError() != null && mountResult.getError().length() > 0)
			{
				request.setAttribute( StringDecoder.decode( ""), mountResult.getError());
			}
		}
		this.listMounts();
	}

	private void unmount()
	{
		String friendlyName = request.getParameter( StringDecoder.decode( ""));
		// Without a name there is nothing to remove, so the page just relists.
		if( friendlyName == null)
		{
			listMounts();
			return;
		}
		// A failed removal is only logged at level 40000; the listing is still rendered as if
		// nothing went wrong.
		if( !CifsManager.getInstance().removeHolder( friendlyName, true))
		{
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode( "")).append( friendlyName).toString());
		}
		this.listMounts();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handle()
	{
		setDeeperPageTitle( StringDecoder.decode( ""));
		setBreadcrumbs( new String [][] { { "Home", "app"}, { StringDecoder.decode( ""), response.encodeURL( StringDecoder.decode( ""))}, { StringDecoder.decode( ""), ""}});
		// License types below 3 get a separate page and never reach the mount actions.
		if( LicBean.getInstance().getLicType() < 3)
		{
			dispatchToJsp( StringDecoder.decode( ""));
			return true;
		}
		
		// A null or unrecognised action falls through to the plain listing.
		String action = request.getParameter( StringDecoder.decode( ""));
		if( action != null && action.equals( StringDecoder.decode( "")))
		{
			this.addMount();
		}
		else if( action != null && action.equals( StringDecoder.decode( "")))
		{
			this.unmount();
		}
		else if( action != null && action.equals( StringDecoder.decode( "")))
		{
			this.showMountStatus();
		}
		else
		{
			this.listMounts();
		}
		return true;
	}
}
