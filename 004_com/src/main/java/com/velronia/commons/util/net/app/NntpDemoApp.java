/*
 * Drives an NNTP session from the command line with Apache Commons Net. run connects and logs in,
 * selects one newsgroup and reads the overview data for its most recent articles through
 * readEntries. It prints each of those articles' subject and full text, then prints the names of
 * the newsgroups that match a pattern. A single NNTPClient field is shared by run and readEntries,
 * so readEntries only works after run has connected and selected a group.
 */
package com.velronia.commons.util.net.app;

import com.velronia.commons.util.TGlob;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.net.nntp.Article;
import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NewsgroupInfo;

import unnamed.StringDecoder;

public class NntpDemoApp {

	NNTPClient client = new NNTPClient();

	public static void main(String[] args) {

		String server = StringDecoder.decode("");
		String user = "";
		String pass = "";

		// Only exactly three arguments replace the defaults. With any other count all three
		// defaults are kept, so two arguments are ignored completely.
		if (args.length == 3) {
			server = args[0];
			user = args[1];
			pass = args[2];
		}

		NntpDemoApp app = new NntpDemoApp();
		app.run(server, user, pass);
	}

	/**
	 * Parses the overview lines for the inclusive article range. Each line is split on tabs into
	 * number, subject, sender, date and message ID, and the sixth field is stored as a header. The
	 * method returns null when the client gives no reader. A line with fewer than six fields
	 * throws NoSuchElementException, and a non-numeric first field throws NumberFormatException.
	 */
	private Article[] readEntries
	(int firstEntry, int lastEntry) throws IOException {

		ArrayList entries = new ArrayList();
		Reader reader = 
			client.retrieveArticleInfo(firstEntry, lastEntry);

		if (reader != null) {
			String strResponse = TGlob.readerToString(reader);

			StringTokenizer rows, columns;
			// StringTokenizer skips empty tokens, so blank lines produce no article.
			rows = new StringTokenizer(strResponse, "\n");

			while (rows.hasMoreTokens()) {
				columns = new StringTokenizer(rows.nextToken(), "\t");

				Article nntpArticle = new Article();
				nntpArticle.setArticleNumber
					(Integer.parseInt(columns.nextToken()));
				nntpArticle.setSubject(columns.nextToken());
				nntpArticle.setFrom(columns.nextToken());
				nntpArticle.setDate(columns.nextToken());
				nntpArticle.setArticleId(columns.nextToken());
				nntpArticle.addHeaderField
					(StringDecoder.decode(""), columns.nextToken());

				entries.add(nntpArticle);
			}
			return (Article[]) entries.toArray(new Article[entries.size()]);
		}
		return null;
	}

	public void run(String server, String user, String pass) {

		try {

			client.connect(server);

			// Log in with the given credentials
			boolean bLoggedIn;
			// The login result is printed either way, with the server's reply added on failure.
			// The session then carries on whether or not authentication succeeded.
			if (bLoggedIn = client.authenticate(user, pass)) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode("") 
					+ client.getReplyString());
			}

			String groupName = StringDecoder.decode("");

			NewsgroupInfo groupInfo = new NewsgroupInfo();
			// selectNewsgroup fills groupInfo, which supplies the first and last article numbers
			// used below.
			client.selectNewsgroup(groupName, groupInfo); 
			int iFirst = groupInfo.getFirstArticle();
			int iLast = groupInfo.getLastArticle();

			int displayEntries = 5;
			// This limits the range to the newest articles. For example, first 100 and last 120
			// differ by 20, which is more than 5, so first becomes 115 and the range 115 to 120
			// covers six articles.
			if ((iLast - iFirst) > displayEntries) {
				iFirst = iLast - displayEntries;
			}

			Article[] newsItems = readEntries(iFirst, iLast);

			for (int iTemp = 0; iTemp < newsItems.length; iTemp++) {

				Article article = newsItems[iTemp];

				System.out.println(article.getSubject());

				// Each article is fetched again by its message ID from the overview, and its full
				// text is printed after a separator line.
				Reader reader = client.retrieveArticle(article.getArticleId());
				System.out.println(StringDecoder.decode(""));
				System.out.println(TGlob.readerToString(reader));
			}


			// listNewsgroups with a pattern argument returns only the groups whose names match
			// that pattern.
			NewsgroupInfo[] groups = client.listNewsgroups(StringDecoder.decode(""));

			int index = 0;
			for (int i = 0; i < groups.length; i++) {
				System.out.println(groups[index++].getNewsgroup());
			}

		} catch (IOException io) {
			io.printStackTrace();
		}
	}
}
