/*
 * Operations that a converter created by HtmlToPdfFactory offers: conversion into PDF, Word, text
 * and HTML output, and extraction of scripts and URLs from raw bytes.
 */
package com.velronia.commons.pdf;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface HtmlToPdfProvider {

  boolean convertToMsWord(InputStream html, OutputStream docOut) throws VelroniaException;

  /**
   * The factory calls this once, right after instantiation. Throwing here makes the factory drop
   * the instance.
   */
  void initialize(InputStream license) throws VelroniaException;

  boolean convertToText(InputStream convert, StringBuffer msg, boolean convertToUTF8) throws VelroniaException;

  List<String> extractJavaScripts(byte content[]);

  boolean convertToHtml(InputStream convert, StringBuffer msg, File baseDir) throws VelroniaException;

  List<String> extractUrls(byte content[]);

  boolean convertToPdf(File pdfReady, InputStream file, List<File> attachments, String encoding) throws VelroniaException;

}
