package com.velronia.commons.util.net.app;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.io.NntpResponseReader;
import com.velronia.commons.util.net.nntp.NntpArticle;
import com.velronia.commons.util.net.nntp.NntpClient;
import com.velronia.commons.util.net.nntp.NntpGroup;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import unnamed.StringDecoder;

public class NntpDemoApp {

	NntpClient client = new NntpClient();

	public static void main(String[] args) {

		String server = StringDecoder.decode("");
		String user = "";
		String pass = "";

		if (args.length == 3) {
			server = args[0];
			user = args[1];
			pass = args[2];
		}

		NntpDemoApp app = new NntpDemoApp();
		app.run(server, user, pass);
	}

	private NntpArticle[] readEntries
	(int firstEntry, int lastEntry) throws IOException {

		ArrayList entries = new ArrayList();
		NntpResponseReader reader = 
			(NntpResponseReader) client.fetchOverview(firstEntry, lastEntry);

		if (reader != null) {
			String strResponse = TGlob.readerToString(reader);

			StringTokenizer rows, columns;
			rows = new StringTokenizer(strResponse, "\n");

			while (rows.hasMoreTokens()) {
				columns = new StringTokenizer(rows.nextToken(), "\t");

				NntpArticle nntpArticle = new NntpArticle();
				nntpArticle.setNumber
					(Integer.parseInt(columns.nextToken()));
				nntpArticle.setSubject(columns.nextToken());
				nntpArticle.setFrom(columns.nextToken());
				nntpArticle.setDate(columns.nextToken());
				nntpArticle.setMessageId(columns.nextToken());
				nntpArticle.setHeader
					(StringDecoder.decode(""), columns.nextToken());

				entries.add(nntpArticle);
			}
			return (NntpArticle[]) entries.toArray(new NntpArticle[entries.size()]);
		}
		return null;
	}

	public void run(String server, String user, String pass) {

		try {

			client.connect(server);

			// Log in with the given credentials
			boolean bLoggedIn;
			if (bLoggedIn = client.login(user, pass)) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode("") 
					+ client.getLastResponse());
			}

			String groupName = StringDecoder.decode("");

			NntpGroup groupInfo = new NntpGroup();
			client.selectGroup(groupName, groupInfo); 
			int iFirst = groupInfo.getFirst();
			int iLast = groupInfo.getLast();

			int displayEntries = 5;
			if ((iLast - iFirst) > displayEntries) {
				iFirst = iLast - displayEntries;
			}

			NntpArticle[] newsItems = client.readEntries(iFirst, iLast);

			for (int iTemp = 0; iTemp < newsItems.length; iTemp++) {

				NntpArticle article = newsItems[iTemp];

				System.out.println(article.getSubject());

				Reader reader = client.getArticle(article.getMessageId());
				System.out.println(StringDecoder.decode(""));
				System.out.println(TGlob.readerToString(reader));
			}


			NntpGroup[] groups = client.listGroups(StringDecoder.decode(""));

			int index = 0;
			for (int i = 0; i < groups.length; i++) {
				System.out.println(groups[index++].getName());
			}

		} catch (IOException io) {
			io.printStackTrace();
		}
	}
}
