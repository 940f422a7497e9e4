/*
 * Command-line entry that resolves a target from a fixed root, prints the absolute path of each
 * entry in it, then hands root and target to processTarget; any exception is printed with its
 * stack trace.
 */
package com.velronia.syncrify.util;

import java.io.File;

public class DirectoryLister
{
	public void processTarget(File root, File f) throws Exception
	{
	}
	
	public File resolveTarget(File root) throws Exception
	{
		return null;
	}

	
	public static void main(String args[])
	{
		DirectoryLister dl = new DirectoryLister();
		try
		{
			File root = new File(unnamed.F.c(""));
			File source = dl.resolveTarget(root);
			File[] source_ = source.listFiles();
			for (int i=0;i<source_.length;i++)
				System.out.println(source_[i].getAbsolutePath());
			
			dl.processTarget(root,source);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
