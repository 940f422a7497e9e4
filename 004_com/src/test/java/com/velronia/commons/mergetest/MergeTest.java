/*
 * Builds a source file of numbered records and several altered copies of it in setUp, then in
 * mergeRoundTrip checks that DeltaMerger can rebuild each copy from the source plus a delta. The
 * source's block checksums are computed and indexed once for cases one to six. Each case matches
 * its copy against that index, writes a delta, applies it to the source, and requires the rebuilt
 * file to hash the same as the copy. The File fields, blockSize and bytesWritten are filled by
 * setUp and read by mergeRoundTrip, so setUp must run first.
 */
package com.velronia.commons.mergetest;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Hashes;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Creates a set of files based on the original file and then calls Merge
 * methods to create merged versions of the original file.  Files are also 
 * compared to ascertain that the merge operation produces expected results
 * of the merged files.  
 */
public class MergeTest extends TestCase 

{
	private File workDir 		= new File (StringDecoder.decode(""));
	private File sourceFile 	= new File (workDir, StringDecoder.decode(""));
	private File copyOne 		= new File (workDir, StringDecoder.decode(""));
	private File copyTwo 		= new File (workDir, StringDecoder.decode(""));
	private File copyThree 		= new File (workDir, StringDecoder.decode(""));
	private File copyFour 		= new File (workDir, StringDecoder.decode(""));
	private File expectedFile 	= new File (workDir, StringDecoder.decode(""));
	private File copyFive 		= new File (workDir, StringDecoder.decode(""));
	private File copySix 		= new File (workDir, StringDecoder.decode(""));
	/**
	 * Number of padder characters that setUp writes into copyFour; the first assertion of
	 * mergeRoundTrip adds it to the source length.
	 */
	long bytesWritten 			= 0;
    /**
     * Block length for the checksums and the merge; setUp also derives its record group size from
     * it, 20 records when it is 1000.
     */
    private int   blockSize 	= 1000;
    
    /**
     * Tears down the fixture.
     */
	protected void tearDown () throws Exception 
	{
		// Only delegates, so the generated files stay in workDir after the run.
		super.tearDown();
	}
	
	public void mergeRoundTrip ()
	{
		final boolean 	DUMP_REPAIR 			= false;
		final boolean 	PATCHMODE_DELTA 		= true;
		int[] allButSixth 	= {1000, 1, 1, 1, 1, 1, 0, 1};
		int[] sixthAndSeventh 	= {1000, 0, 0, 0, 0, 0, 1, 1};
		// Index 0 holds the block size; indexes 1 to 7 each switch on the case of that number, and
		// a 1 runs it.
		int[] testCases 	= {blockSize, 1, 1, 1, 1, 1, 1, 1};
		DeltaMerger 	engine 			= null;
		
		// copyFour is the only copy whose length is checked before merging: the source plus every
		// padder setUp inserted.
		assertEquals (StringDecoder.decode(""), sourceFile.length() + bytesWritten, copyFour.length());

		
		try {
			// One DeltaMerger serves every case; merger is the same object under a second name.
			engine			= new DeltaMerger();
			DeltaMerger merger= engine;
			// blocks and the index built from them are shared by cases one to six, each of which
			// matches a different copy against the same source checksums.
			ChecksumBlock[] blocks;	// HOLDS CHECKSUM VALUES FOR THE SOURCE FILE
			// INDEX CHECKSUM VALUES
			Map checksumIndex 	= engine.indexByChecksum( blocks = engine.computeChecksums(sourceFile, blockSize) );
			// PROCESS FILES FOR MERGING
			try 	
			{
				if (testCases[1] == 1)
				{
					// Each case resets the shared index before it selects entries and matches its
					// copy. The list that selectEntries returns is the one later passed to
					// writeDelta.
					engine.resetAllEntries(checksumIndex);
					List entries 					= merger.selectEntries(checksumIndex, (byte) 0x03); // CHECK FOR OCCURRENCES RECOGNIZED BY 0x03
					// PRODUCES A DELTA FILE
					merger.findMatches (copyOne, checksumIndex, blockSize, null, blocks.length, DUMP_REPAIR, PATCHMODE_DELTA);
					merger.writeEntries (checksumIndex, new File (workDir, StringDecoder.decode("")));
					FileOutputStream deltaOs 		= new FileOutputStream (new File (workDir, StringDecoder.decode("")), false);
					BufferedOutputStream deltaBuf	= new BufferedOutputStream (deltaOs);
					// PATCHMODE_DELTA is true, so the delta is written through deltaBuf and not
					// skipped.
					merger.writeDelta (copyOne, new File (workDir, StringDecoder.decode("")), checksumIndex, entries, blockSize, PATCHMODE_DELTA?deltaBuf:null);
					merger.writeEntries (checksumIndex, new File (workDir, StringDecoder.decode("")));
					
					// APPLY THE DELTA PRODUCED EARLIER
					merger.applyDelta(blocks, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, expectedFile);
					deltaBuf.close();
					// Equal hashes mean applying the delta to sourceFile gave back copyOne byte
					// for byte in expectedFile.
					assertEquals (StringDecoder.decode(""), 
						Hashes.hashFile(copyOne), Hashes.hashFile(expectedFile));
				}
				
				// copyTwo lacks the source's second and third 4096-byte reads, so matching must
				// skip a gap.
				if (testCases[2] == 1)
				{
					engine.resetAllEntries(checksumIndex);
					List entries 				= merger.selectEntries(checksumIndex, (byte) 0x03); // CHECK FOR OCCURRENCES RECOGNIZED BY 0x03
					// PRODUCES A DELTA FILE
					merger.findMatches (copyTwo, checksumIndex, blockSize, null, blocks.length, DUMP_REPAIR, PATCHMODE_DELTA);
					merger.writeEntries (checksumIndex, new File (workDir, StringDecoder.decode("")));
					FileOutputStream deltaOs 		= new FileOutputStream (new File (workDir, StringDecoder.decode("")), false);
					BufferedOutputStream deltaBuf	= new BufferedOutputStream (deltaOs);
					merger.writeDelta (copyTwo, new File (workDir, StringDecoder.decode("")), checksumIndex, entries, blockSize, PATCHMODE_DELTA?deltaBuf:null);
					merger.writeEntries (checksumIndex, new File (workDir, StringDecoder.decode("")));
					deltaBuf.close();
	
					// APPLY THE DELTA PRODUCED EARLIER
					merger.applyDelta(blocks, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, expectedFile);
					assertEquals (StringDecoder.decode(""), 
						Hashes.hashFile(copyTwo), Hashes.hashFile(expectedFile));
				}
				
				// copyThree is the source with one extra record appended, so only its tail
				// differs.
				if (testCases[3] == 1)
				{
					engine.resetAllEntries(checksumIndex);
					List entries 				= merger.selectEntries (checksumIndex, (byte) 0x03); // CHECK FOR OCCURRENCES RECOGNIZED BY 0x03
					// PRODUCE A DELTA FILE
					merger.findMatches (copyThree, checksumIndex, blockSize, null, blocks.length, DUMP_REPAIR, PATCHMODE_DELTA);
					FileOutputStream deltaOs 	= new FileOutputStream (new File (workDir, StringDecoder.decode("")), false);
					BufferedOutputStream deltaBuf	= new BufferedOutputStream (deltaOs);
					merger.writeEntries (checksumIndex, new File (workDir, StringDecoder.decode("")));
					merger.writeDelta (copyThree, new File (workDir, StringDecoder.decode("")), checksumIndex, entries, blockSize, PATCHMODE_DELTA?deltaBuf:null);

					// APPLY THE DELTA PRODUCED EARLIER
					merger.applyDelta(blocks, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, expectedFile);
					merger.writeEntries (checksumIndex, new File (workDir, StringDecoder.decode("")));
					deltaBuf.close();
					assertEquals (StringDecoder.decode(""), 
						Hashes.hashFile(copyThree), Hashes.hashFile(expectedFile));
				}
				
				// copyFour has padder text at its start, after every 100 reads and at its end,
				// which shifts the blocks off their source offsets.
				if (testCases[4] == 1)
				{
					engine.resetAllEntries(checksumIndex);
					List entries 				= merger.selectEntries (checksumIndex, (byte) 0x03); // CHECK FOR OCCURRENCES RECOGNIZED BY 0x03
					// PRODUCE A DELTA FILE
					merger.findMatches (copyFour, checksumIndex, blockSize, null, blocks.length, DUMP_REPAIR, PATCHMODE_DELTA);
					FileOutputStream deltaOs 	= new FileOutputStream (new File (workDir, StringDecoder.decode("")), false);
					BufferedOutputStream deltaBuf	= new BufferedOutputStream (deltaOs);
					merger.writeEntries (checksumIndex, new File (workDir, StringDecoder.decode("")));
					merger.writeDelta (copyFour, new File (workDir, StringDecoder.decode("")), checksumIndex, entries, blockSize, PATCHMODE_DELTA?deltaBuf:null);

					// APPLY THE DELTA PRODUCED EARLIER
					merger.applyDelta(blocks, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, expectedFile);
					deltaBuf.close();
					assertEquals (StringDecoder.decode(""), 
						Hashes.hashFile(copyFour), Hashes.hashFile(expectedFile));
				}
									
				// copyFive has a file's contents inserted after the 100th read and appended again
				// at its end.
				if (testCases[5] == 1)
				{
					engine.resetAllEntries(checksumIndex);
					List entries 			= merger.selectEntries(checksumIndex, (byte) 0x03); // CHECK FOR OCCURRENCES RECOGNIZED BY 0x03					
					// PRODUCE A DELTA FILE
					merger.findMatches (copyFive, checksumIndex, blockSize, null, blocks.length, DUMP_REPAIR, PATCHMODE_DELTA);
					FileOutputStream deltaOs 	= new FileOutputStream (new File (workDir, StringDecoder.decode("")), false);
					BufferedOutputStream deltaBuf	= new BufferedOutputStream (deltaOs);
					
					merger.writeDelta (copyFive, new File (workDir, StringDecoder.decode("")), checksumIndex, entries, blockSize, PATCHMODE_DELTA?deltaBuf:null);
					merger.writeEntries (checksumIndex, new File (workDir, StringDecoder.decode("")));
					// APPLY THE DELTA PRODUCED EARLIER
					merger.applyDelta(blocks, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, expectedFile);
					deltaBuf.close();
					assertEquals (StringDecoder.decode(""), 
						Hashes.hashFile(copyFive), Hashes.hashFile(expectedFile));
				}				
				// copySix is the source with its sixth 4096-byte read moved to the end.
				if (testCases[6] == 1)
				{
					engine.resetAllEntries(checksumIndex);
					
					// CHECK FOR OCCURRENCES RECOGNIZED BY 0x03
					List entries 	= merger.selectEntries(checksumIndex, 
						(byte) 0x03);					
					
					// PRODUCE A DELTA FILE
					merger.findMatches (copySix, checksumIndex, blockSize, null, blocks.length, DUMP_REPAIR, PATCHMODE_DELTA);
					FileOutputStream deltaOs 		= new FileOutputStream (new File (workDir, StringDecoder.decode("")), false);
					BufferedOutputStream deltaBuf	= new BufferedOutputStream (deltaOs);
					
					merger.writeDelta (copySix, new File (workDir, StringDecoder.decode("")), checksumIndex, entries, blockSize, PATCHMODE_DELTA?deltaBuf:null);
					merger.writeEntries (checksumIndex, new File (workDir, StringDecoder.decode("")));
					deltaBuf.close();
					
					// APPLY THE DELTA PRODUCED EARLIER
					merger.applyDelta(blocks, blockSize, new File(workDir, StringDecoder.decode("")), sourceFile, expectedFile);
					assertEquals (StringDecoder.decode(""), 
						Hashes.hashFile(copySix), Hashes.hashFile(expectedFile));
				}
				// Uses its own source and changed files from workDir and computes fresh checksums
				// for them, printing the time each step takes.
				if (testCases[7] == 1)
				{
	
					File src 	= new File (workDir, StringDecoder.decode(""));
					File chg 	= new File (workDir, StringDecoder.decode(""));
					File rebuilt= new File (workDir, StringDecoder.decode(""));
					// If either input file is absent, a message is printed and the method returns
					// without failing.
					if (src.exists() == false || chg.exists() == false) 
					{ 
						System.out.println (StringDecoder.decode("")); 
						return; 
					}
					// An earlier rebuilt file is removed so that applyDelta writes a new one.
					if (rebuilt.exists()) 
						rebuilt.delete();
	
					// CHECKPOINT
					long start 	= System.currentTimeMillis ();
	
					// COMPUTE THE CHECKSUMS OF THE SOURCE FILE
					ChecksumBlock[] srcBlocks = merger.computeChecksums(src, blockSize);
					// logElapsed returns the current time, so start becomes the mark for timing
					// the next step.
					start = logElapsed (StringDecoder.decode("") + srcBlocks.length + StringDecoder.decode("") + blockSize + StringDecoder.decode("") , start); 
					
					// GET CHECKSUM VALUES	
					checksumIndex 	= merger.indexByChecksum (srcBlocks);
					start = logElapsed (StringDecoder.decode(""), start);
						
					// CHECK FOR OCCURRENCES RECOGNIZED BY 0x03
					List entries 	= merger.selectEntries(checksumIndex, (byte) 0x03);
					start = logElapsed (StringDecoder.decode(""), start);
					
					// PRODUCE A DELTA FILE
					merger.findMatches (chg, checksumIndex, blockSize, null, srcBlocks.length, DUMP_REPAIR, PATCHMODE_DELTA);
					start = logElapsed (StringDecoder.decode(""), start);
					
					FileOutputStream deltaOs 	= new FileOutputStream (new File (workDir, StringDecoder.decode("")), false);
					BufferedOutputStream deltaBuf=new BufferedOutputStream (deltaOs);
					
					merger.writeDelta (chg, new File (workDir, StringDecoder.decode("")), checksumIndex, entries, blockSize, PATCHMODE_DELTA?deltaBuf:null);
					start = logElapsed (StringDecoder.decode(""), start);
					
					merger.writeEntries (checksumIndex, new File (workDir, StringDecoder.decode("")));
					// Always true here, so the delta stream is closed before applyDelta runs.
					if (PATCHMODE_DELTA) deltaBuf.close();
					
					// APPLY THE DELTA PRODUCED EARLIER
					merger.applyDelta(srcBlocks, blockSize, new File(workDir, StringDecoder.decode("")), src, rebuilt);
					start = logElapsed (StringDecoder.decode(""), start);
					assertEquals (StringDecoder.decode(""), 
						Hashes.hashFile(chg), Hashes.hashFile(rebuilt));
					logElapsed (StringDecoder.decode(""), start);
				}
			} 
			catch (VelroniaException sme) 
			{
				// A VelroniaException from any case ends the run through fail with its message,
				// and the later cases do not run.
				fail (StringDecoder.decode("") 
					+ sme.getMessage());
			}
		} 
		catch (IOException ioe) 
		{
			// An IOException, for example from opening a delta stream, fails the test the same
			// way.
			fail (StringDecoder.decode(
				"") + ioe.getMessage());
		}
	}
	/**
	 * @return a byte array of a dummy key-value string representation 
	 * of key and value attributes
	 */
	private byte[] formatRecord (int key, int value)
	{
		// Builds one record: the key and the value passed through TGlob.padStringR with widths 10
		// and 8 and fill characters '+' and '#', then CRLF. Keys in the source start at 1, so
		// formatRecord(-1, -1) matches no source line.
		String dummy = StringDecoder.decode(
				"") 
			+ TGlob.padStringR (key + "", 10, '+')
			+ TGlob.padStringR (value + "", 8, '#')
			+ "\r\n";
		
		// Encoded with the platform's default charset.
		return dummy.getBytes();
	}
	
	public MergeTest ()
	{
	}
	
	protected void setUp() throws Exception 
	{
		super.setUp();
		// CREATES A DUMMY FIXTURE.  WRITE A SPECIFIED NUMBER OF LINES 
		// FOR TESTING
		if (sourceFile.exists() == false)
		{
			// The source is generated only when absent, so later runs reuse the same file.
			FileOutputStream sourceOs 	= new FileOutputStream (sourceFile);
			int lineNo 				= 0;
			int groupNo 				= 0;
			for (int i=0; i < 10000; i++)
			{
				// EVERY 20TH LINE, INCREMENT THE GROUP VALUE
				if (lineNo > 0 && (((lineNo * 50) % blockSize) == 0))
				{
					// lineNo is tested before its increment. At i = 20, lineNo is 20, 20 * 50 =
					// 1000 and 1000 % 1000 = 0, so record 21 starts group 1 while records 1 to 20
					// stay in group 0.
					groupNo ++ ;
				}
				// ++lineNo makes the keys run from 1 to 10000.
				sourceOs.write (formatRecord(++lineNo, groupNo));
			}
			sourceOs.close ();
		}

		StringDecoder.decode("");
		// The text that is inserted into copyFour and counted in bytesWritten.
		final String padder 					= StringDecoder.decode("");
		
		// REMOVE PREVIOUSLY CREATED FILES
		if (copyOne.exists())			copyOne.delete();
		// Copies one to five and expectedFile are removed here and rebuilt in full further down.
		if (copyTwo.exists())			copyTwo.delete();
		if (copyThree.exists ())		copyThree.delete ();
		if (copyFour.exists ())			copyFour.delete ();
		if (copyFive.exists ())			copyFive.delete ();
		FileOutputStream cpSixOs 		= null;
		// copySix is rewritten only when it does not yet exist; otherwise cpSixOs stays null and
		// the file from an earlier run is kept.
		if (copySix.exists() == false)	cpSixOs = new FileOutputStream(copySix, false);
		if (expectedFile.exists())		expectedFile.delete();
		// DELETE FILES LEFT BY EARLIER RUNS
		new File (workDir, StringDecoder.decode("")).delete();
		// Leftover work files from earlier runs are removed.
		new File (workDir, StringDecoder.decode("")).delete();
		new File (workDir, StringDecoder.decode("")).delete();
		FileInputStream fip 			= new FileInputStream (sourceFile);
		FileOutputStream cpOneOs 		= new FileOutputStream (copyOne, false);
		FileOutputStream cpTwoOs 		= new FileOutputStream (copyTwo, false);
		FileOutputStream cpThreeOs 		= new FileOutputStream (copyThree, false);
		FileOutputStream cpFourOs 		= new FileOutputStream (copyFour, false);
		FileOutputStream cpFiveOs 		= new FileOutputStream (copyFive, false);
		// The first padder goes before any source bytes, so even copyFour's first block is
		// displaced.
		cpFourOs.write(padder.getBytes());
		bytesWritten 					+= padder.length ();
		// savedBlock keeps the sixth read so that it can be written at the end of copySix.
		byte[] savedBlock 				= new byte[4096];
		byte[] buffer 					= new byte[4096];
		int blockIndex 					= 0;
		while (true) 
		{
			int bytesRead = fip.read(buffer);
			if (bytesRead == -1) break;
			// copyTwo gets read 0 and reads 3 onward; with full reads this leaves out source bytes
			// 4096 to 12287.
			if (blockIndex < 1 || blockIndex >= 3)
			{
				// BYPASS BLOCKS
				cpTwoOs.write (buffer, 0, bytesRead);
			}
			cpOneOs.write (buffer, 0, bytesRead);
			cpThreeOs.write (buffer, 0, bytesRead);
			cpFourOs.write (buffer, 0, bytesRead);
			cpFiveOs.write (buffer, 0, bytesRead);
			// Read index 5 is held back from copySix, and every other read is written through.
			if (blockIndex==5) System.arraycopy(buffer, 0, savedBlock, 0, bytesRead);
			else if (cpSixOs != null) cpSixOs.write(buffer, 0, bytesRead);
			
			// INCREMENT COUNTER
			blockIndex ++ ;
			// blockIndex is already incremented, so padder follows reads 100, 200 and so on; with
			// full reads, that is every 409600 bytes.
			if (blockIndex % 100 == 0) 
			{
				cpFourOs.write(padder.getBytes());
				bytesWritten += padder.length ();
			}
			// The insert into copyFive comes once, right after the 100th read.
			if (blockIndex == 100)
			{
				// APPEND ANOTHER FILE TO COPY FIVE
				cpFiveOs.write (TGlob.readFileToBytes (new File (workDir, StringDecoder.decode(""))));
			}			
		}
		// A closing padder ends copyFour and is counted like the others.
		cpFourOs.write(padder.getBytes());
		bytesWritten += padder.length ();
		
		cpThreeOs.write (formatRecord(-1, -1));
		// The same work file inserted after the 100th read is appended again at copyFive's end.
		cpFiveOs.write (TGlob.readFileToBytes (new File (workDir, StringDecoder.decode(""))));
		// All 4096 bytes of savedBlock are written, whatever the sixth read returned.
		if (cpSixOs != null) cpSixOs.write(savedBlock); 
		// Every stream is closed here, so the copies are complete before mergeRoundTrip reads
		// them.
		fip.close ();
		cpOneOs.close ();
		cpTwoOs.close ();
		cpThreeOs.close ();
		cpFourOs.close ();
		cpFiveOs.close ();
		if (cpSixOs != null) cpSixOs.close();
	}
	/**
	 * LOGS ELAPSED TIME 
	 */
	private long logElapsed (final String notes, final long startTime)
	{
		// Prints the notes and the milliseconds since startTime.
		System.out.println (notes + " " 
			+ (System.currentTimeMillis() - startTime) 
			+ StringDecoder.decode(""));
		// The time is read again after printing, so the printing is not counted in the next step.
		return System.currentTimeMillis ();
	}
}
