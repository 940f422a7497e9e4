/*
 * Console demo of RecordStore that runs from main. It opens a store with DefaultRecordFactory and
 * asks how many records to add. Each record is added and then passed to updateIndex. One extra
 * record goes at an odd offset, and a few slots are read back. It then inserts offset 600 and
 * calls findSlot for several offsets, printing the search stats after each call. runCommands is a
 * separate loop that prints the record stored at each slot number the user types.
 */
package com.velronia.commons.store;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

public class StoreDemo {
	public static void runCommands( RecordStore store ){

		// The loop only ends when the input matches the stop word. Input that is not a number is
		// logged and the prompt comes back.
		while( true ) {
			String text = FileUtil.prompt( unnamed.I.C("") , unnamed.I.C("") );
			if( text.equalsIgnoreCase( unnamed.I.C("") )){
				break;
			}

			Record2 buildIt;
			try {
				buildIt = store.get(Integer.parseInt(text));
				System.out.println( buildIt.toString() );
			} catch (NumberFormatException e) {				
				LoggingFW.log( 40000 , unnamed.I.C("") , e.getMessage() );
			} catch (IOException e) {
				LoggingFW.log( 40000 , unnamed.I.C("") , e.getMessage() );
			}			
		}
	}

	public static void main(String[] args)  {

		File file;
		// Each of two fixed files is deleted if it exists, before the store is opened.
		if( (file=new File( unnamed.I.C("") )).exists()  ){
			file.delete();
		}		
		if( (file=new File( unnamed.I.C("") )).exists()  ){
			file.delete();
		}

		RecordStore store;
		try {
			store = new RecordStore( unnamed.I.C("") , unnamed.I.C("") , new DefaultRecordFactory() );
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}


		try {
			
			int i=0;
			long b4 = System.currentTimeMillis();

			int start = Integer.parseInt(FileUtil.prompt( unnamed.I.C("") , unnamed.I.C("") ));

			// When the loop ends, i equals start. Record i gets offset 2*i, so the offsets run 2,
			// 4, ..., 2*start in rising order.
			while( i<start ){
				i++;
				FileRecord rec = new FileRecord( 
						2*i,
						unnamed.I.C(""), 
						FileUtil.randomString( 30 ),
						FileUtil.randomInt(5000, 1000000)
				);

				// add records
				store.add( rec , true );
				store.updateIndex(rec);
				
			}// end of while loop

			int size = store.getRecordCount();
			System.out.println(unnamed.I.C("") + size);

			int i1 = 1;
			// Only index 1 of this two-element array is ever filled.
			FileRecord[] rec = new FileRecord[2];			
			// With start = 10 the offset is 2*10-5 = 15, an odd value that falls between the
			// existing offsets 14 and 16.
			rec[i1] = new FileRecord( 
					2*i-5,
					unnamed.I.C(""), 
					FileUtil.randomString( 30 ),
					FileUtil.randomInt(5000, 1000000)
			);
			store.add( rec[1] , true );
			store.updateIndex(rec[1]);
			
			int slots = store.getRecordCount();

			System.out.println( unnamed.I.C("") 
					+ i + unnamed.I.C("") + 
					FileUtil.formatDuration( (System.currentTimeMillis()-b4) ) );

			System.out.println( unnamed.I.C("") + slots );
			Record2 buildIt;
			buildIt =  store.get(1);
			System.out.println( unnamed.I.C("") + buildIt.toString() );

			// If reading at slots or slots+2 throws IOException, the handler prints a message and
			// the demo carries on.
			try{
				buildIt =  store.get(slots);
				System.out.println( unnamed.I.C("") + buildIt.toString() );

				buildIt =  store.get(slots+2);
				System.out.println( unnamed.I.C("") + buildIt.toString() );
			}catch (IOException e) {
				System.out.println( unnamed.I.C("") );
			}
			
			long now = System.currentTimeMillis();			
			
			store.insert(new FileRecord(600, unnamed.I.C("") , unnamed.I.C("") , 8349 ) );
			// The record is only fetched and printed when findSlot returns a positive slot.
			int empty = store.findSlot(600);
			System.out.println( unnamed.I.C("") + empty + unnamed.I.C("") + store.getSearchStats() );

			if( empty > 0 ){
				FileRecord record = (FileRecord) store.get(empty);
				System.out.println( record.toString() );
			}
			
			empty = store.findSlot(602);
			System.out.println( unnamed.I.C("") + empty + unnamed.I.C("") + store.getSearchStats());
			if( empty > 0 ){
				FileRecord record = (FileRecord) store.get(empty);
				System.out.println( record.toString() );
			}	
			
			// These calls look up the smallest offset added, then start/2 and start, then
			// 2*start+1, which is odd and above every offset the loop added.
			empty = store.findSlot(2);
			System.out.println( unnamed.I.C("") + empty + unnamed.I.C("") + store.getSearchStats());
			empty = store.findSlot( (start/2) );
			System.out.println( unnamed.I.C("") + empty + unnamed.I.C("") + store.getSearchStats());
			empty = store.findSlot( start );
			System.out.println( unnamed.I.C("") + empty + unnamed.I.C("") + store.getSearchStats());
			empty = store.findSlot( (start*2)+1 );
			System.out.println( unnamed.I.C("") + empty + unnamed.I.C("") + store.getSearchStats());
			
			store.close();

			System.out.println( unnamed.I.C("") );

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
