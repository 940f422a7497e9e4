/*
 * Lists, shows, creates, edits and deletes the triggers held by the TriggerManager singleton,
 * choosing the action from one request parameter and falling back to the list. A trigger is
 * addressed by its index in the manager's list, passed as a request parameter. Saving validates
 * the form, collects error text in a buffer and only updates or adds a trigger when the buffer is
 * empty. Four option checkboxes are packed into a bit mask (1, 2, 4, 8) that showTrigger unpacks
 * again. Delete and save both end by re-rendering the list.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.fileio.FileInfoReport;
import com.velronia.wefmanager.util.Trigger;
import com.velronia.wefmanager.util.TriggerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Manages triggers. 
 */

public class Triggers extends SynaManHandler {

	
	///////////////////////////////////////////////////////////////////////////
	
	private void deleteTrigger () {
		
		// A non-numeric index throws NumberFormatException and an out-of-range one throws
		// IndexOutOfBoundsException; after a removal, later triggers move down one index.
		int i = Integer.parseInt (request.getParameter (StringDecoder.decode ("")));
		TriggerManager.getInstance().getTriggers().remove (i);
		listTriggers ();
		return;
	}
	
	///////////////////////////////////////////////////////////////////////////	
	
	private void listTriggers () {
		
		List<String> at = new ArrayList<String> ();		
		List<Trigger> li = TriggerManager.getInstance().getTriggers ();
		// Descriptions keep list order, so position i here matches the index that showTrigger and
		// deleteTrigger read.
		for (int i = 0; i < li.size(); i++) 
			at.add (li.get(i).describe());
		
		request.setAttribute (StringDecoder.decode (""), at);
		dispatchToJsp (StringDecoder.decode (""));
		return;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	private void showTrigger () {
		
		int i = Integer.parseInt (request.getParameter (StringDecoder.decode ("")));
		Trigger t = TriggerManager.getInstance().getTriggers().get(i);
		
		request.setAttribute ("", t.getTitle());
		request.setAttribute (StringDecoder.decode (""), t.getRecipients());
		request.setAttribute (StringDecoder.decode (""), t.getDetails());		
		// A run time of 0 or less means none is scheduled; saveTrigger stores -1 in that case.
		if (t.getRunAt() <= 0)
			request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
		else
			request.setAttribute (StringDecoder.decode (""), FileUtils.formatDateTime (new Date (t.getRunAt())) + "");
		request.setAttribute ("", t.getName());	
		request.setAttribute ("", t.getFile());		
		request.setAttribute (StringDecoder.decode (""), t.getCommand());
		
		// Each bit set by saveTrigger gives its own attribute; for example, flags 5 = 1 | 4 sets
		// the first and third.
		if ((t.getFlags() & 1) == 1)
			request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
		if ((t.getFlags() & 2) == 2)
			request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));		
		if ((t.getFlags() & 4) == 4)
			request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
		if ((t.getFlags() & 8) == 8)
			request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));	
		
		showTriggerForm ();
	}
	
	///////////////////////////////////////////////////////////////////////////

	@Override
	public boolean handle () {			
		super.handle();

		setDeeperPageTitle (StringDecoder.decode (""));		
		// Three breadcrumb levels; encodeURL lets the session id be carried in the link when
		// cookies are not used.
		setBreadcrumbs (new String[][] { {"", "app"}, {StringDecoder.decode (""), response.encodeURL (StringDecoder.decode (""))}, {StringDecoder.decode (""), StringDecoder.decode ("")} }); 
		
		String b = request.getParameter (StringDecoder.decode (""));
		// A null or unmatched value falls through to the list.
		if (b != null && b.equals (StringDecoder.decode ("")))
			showTriggerForm ();		
		else if (b != null && b.equals (StringDecoder.decode ("")))
			saveTrigger ();
		else if (b != null && b.equals (StringDecoder.decode ("")))
			showTrigger ();		
		else if (b != null && b.equals (StringDecoder.decode ("")))
			deleteTrigger ();		
		else
			listTriggers ();
		
		return true;
	}	
	
	///////////////////////////////////////////////////////////////////////////
	
	private void saveTrigger () {
		
		String title = request.getParameter ("");
		String fn = request.getParameter (StringDecoder.decode (""));
		String trigName = request.getParameter (StringDecoder.decode (""));
		String details = request.getParameter ("");
		String command = request.getParameter ("");
		String recipients = request.getParameter (StringDecoder.decode (""));
		String toe = request.getParameter (StringDecoder.decode (""));
		String tom = request.getParameter (StringDecoder.decode (""));
		String too = request.getParameter (StringDecoder.decode (""));
		String toj = request.getParameter (StringDecoder.decode (""));
		
		StringBuffer sb = new StringBuffer ();
		// Each failed check appends its own message, so several errors can be reported at once,
		// and any text in the buffer blocks the save.
		if (title == null || title.trim().length() == 0)
			sb.append (StringDecoder.decode ("")); 
		
		if (fn == null || fn.trim().length() == 0)
			sb.append (StringDecoder.decode (""));
		else {
			File f = null;
			// The existence check and the FileInfoReport check run independently, so a missing
			// file can add both messages.
			if (!(f = new File (fn)).exists())
				sb.append (StringDecoder.decode (""));
			
			if (!FileInfoReport.createChecker().isAcceptable(f))
				sb.append (StringDecoder.decode ("")).append (f.getName()).append (StringDecoder.decode (""));
		}		
		
		if (details == null || details.trim().length() == 0)
			sb.append (StringDecoder.decode (""));
		
		if (command == null || command.trim().length() == 0)
			sb.append (StringDecoder.decode (""));
				
		if (recipients == null || recipients.trim().length() == 0)
			sb.append (StringDecoder.decode (""));
		
		if (sb.length() > 0) {
			request.setAttribute ("", sb.toString());
			
		} else {
			
			// Find the time when it must be run
			//
			long runin = -1;
			try { 
				// The value is in days: for example, 2 gives now + 2 * 86,400,000 = now +
				// 172,800,000 ms. Zero or a negative value stores -1, and a missing or non-numeric
				// value also leaves -1 because the exception is caught before the assignment.
				if ((runin = Long.parseLong (request.getParameter (StringDecoder.decode ("")))) > 0)
					runin = System.currentTimeMillis() + (runin * 24L * 60 * 60 * 1000);  // in MILLI seconds.
				else
					runin = -1;
			} catch (NumberFormatException nfe) { }
			
			// Unlike the run-time field, a bad index here is not caught; a negative index creates
			// a new trigger, and any other index edits the stored object in place.
			int ix = Integer.parseInt (request.getParameter (StringDecoder.decode ("")));
			
			Trigger t = null;
			if (ix < 0)
				t = new Trigger ();
			else
				t = TriggerManager.getInstance().getTriggers().get(ix);
		
			t.setName (trigName);
			t.setFile (fn);		
			t.setRunAt (runin);
			t.setCommand (command);	
			t.setTitle (title);
			t.setMessage (details);
			t.setRecipients (recipients);
			
			// Checkboxes map to bits too = 4, tom = 2, toe = 1, toj = 8; for example, too and toj
			// checked gives 4 | 8 = 12.
			int i = 0;
			if (too != null && too.equals(""))
				i |= 4;
			if (tom != null && tom.equals(""))
				i |= 2;
			if (toe != null && toe.equals(""))
				i |= 1;
			if (toj != null && toj.equals(""))
				i |= 8;
			t.setFlags (i);
			
			// Only new triggers are added, because edited ones are already in the manager's list;
			// save runs in both cases.
			if (ix < 0)
				TriggerManager.getInstance().addTrigger (t);

			TriggerManager.getInstance().save();
		}
	
		// Runs after both a successful save and a failed validation; on failure the error text
		// stays in a request attribute for the list page.
		listTriggers ();
	}

	///////////////////////////////////////////////////////////////////////////
	
	private void showTriggerForm () {
		dispatchToJsp (StringDecoder.decode (""));
	}
}//EOF
