package com.velronia.archive;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;

import com.velronia.archive.errors.ContentException;

import unnamed.ConstantStrings;

public class FileUtils {

    /**
     * Manual checks of the utility methods. Most sections end in an early return,
     * so only the first checks run.
     */
    public static void main(String[] args) {
        String firstCheck;
        if (checkText(firstCheck = ConstantStrings.get(""),
                true)) {
            System.out.println(new StringBuilder(String.valueOf(firstCheck))
                    .append(ConstantStrings.get("")).toString());
        } else {
            System.out.println(new StringBuilder(String.valueOf(firstCheck))
                    .append(ConstantStrings.get("")).toString());
        }
        String secondCheck;
        if (checkText(secondCheck = ConstantStrings.get(""), true)) {
            System.out.println(new StringBuilder(String.valueOf(secondCheck))
                    .append(ConstantStrings.get("")).toString());
        } else {
            System.out.println(new StringBuilder(String.valueOf(secondCheck))
                    .append(ConstantStrings.get("")).toString());
        }
        String thirdCheck;
        if (checkText(thirdCheck = ConstantStrings.get(""), true)) {
            System.out.println(new StringBuilder(String.valueOf(thirdCheck))
                    .append(ConstantStrings.get("")).toString());
        } else {
            System.out.println(new StringBuilder(String.valueOf(thirdCheck))
                    .append(ConstantStrings.get("")).toString());
        }
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        System.out.println(System.currentTimeMillis() - todayMillis());
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        long totalSize = calculateFilteredSize(new File(ConstantStrings.get("")), (FilenameFilter) null, 2);
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(formatFileSize(totalSize)).toString());
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        String splitInput;
        String[] parts;
        int partCount = (parts = splitText(splitInput = ConstantStrings.get(""))).length;
        int index;
        for (int current = index = 0; current < partCount; current = index) {
            String part = parts[index];
            index++;
            System.out.println(part);
        }
        String describedText = ConstantStrings.get("");
        System.out.println(describeText(describedText));
        String firstCandidate;
        if (!isValid(firstCandidate = ConstantStrings.get(""))) {
            System.out.println(new StringBuilder("").append(firstCandidate).toString());
        }
        String secondCandidate;
        if (isValid(secondCandidate = ConstantStrings.get(""))) {
            System.out.println(new StringBuilder("").append(secondCandidate).toString());
        }
        String thirdCandidate;
        if (!isValid(thirdCandidate = ConstantStrings.get(""))) {
            System.out.println(new StringBuilder("").append(thirdCandidate).toString());
        }
        String fourthCandidate;
        if (isValid(fourthCandidate = ConstantStrings.get(""))) {
            System.out.println(new StringBuilder("").append(fourthCandidate).toString());
        }
        System.out.println(ConstantStrings.get(""));
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        System.out.println(wrapText(ConstantStrings.get(""), 16));
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        String firstSource;
        String firstCleaned = cleanText(firstSource = ConstantStrings.get(""), true);
        System.out.println(new StringBuilder(String.valueOf(firstCleaned)).append(ConstantStrings.get("")).append(firstSource.length())
                .append(ConstantStrings.get("")).append(firstCleaned.length()).toString());
        String secondSource;
        String secondCleaned = cleanText(secondSource = ConstantStrings.get(""),
                true);
        System.out.println(new StringBuilder(String.valueOf(secondCleaned)).append(ConstantStrings.get("")).append(secondSource.length())
                .append(ConstantStrings.get("")).append(secondCleaned.length()).toString());
        String thirdSource;
        String thirdCleaned = cleanText(thirdSource = ConstantStrings.get(""),
                false);
        System.out.println(new StringBuilder(String.valueOf(thirdCleaned)).append(ConstantStrings.get("")).append(thirdSource.length())
                .append(ConstantStrings.get("")).append(thirdCleaned.length()).toString());
        String fourthSource;
        String fourthCleaned = cleanText(fourthSource = ConstantStrings.get(""), false);
        System.out.println(new StringBuilder(String.valueOf(fourthCleaned)).append(ConstantStrings.get("")).append(fourthSource.length())
                .append(ConstantStrings.get("")).append(fourthCleaned.length()).toString());
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        System.out.println(invertPath(new File(ConstantStrings.get("")),
                true, ConstantStrings.get("")));
        System.out.println(invertPath(new File(ConstantStrings.get("")),
                true, ConstantStrings.get("")));
        try {
            System.out.println(wrapText(ConstantStrings.get(""),
                    8));
            System.out.println(new StringBuilder(String.valueOf(parseSize(ConstantStrings.get(""))))
                    .append(ConstantStrings.get("")).toString());
            System.out.println(new StringBuilder(String.valueOf(parseSize(ConstantStrings.get(""))))
                    .append(ConstantStrings.get("")).toString());
            System.out.println(new StringBuilder(String.valueOf(parseSize(""))).append(ConstantStrings.get("")).toString());
            System.out.println(new StringBuilder(String.valueOf(parseSize(ConstantStrings.get(""))))
                    .append(ConstantStrings.get("")).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        String firstLeft = ConstantStrings.get("");
        String firstRight = ConstantStrings.get("");
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(similarity(firstLeft, firstRight)).toString());
        System.out.println(isSimilar(firstLeft, firstRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String secondLeft = ConstantStrings.get("");
        String secondRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(similarity(secondLeft, secondRight)).toString());
        System.out.println(isSimilar(secondLeft, secondRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String thirdLeft = ConstantStrings.get("");
        String thirdRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(similarity(thirdLeft, thirdRight)).toString());
        System.out.println(isSimilar(thirdLeft, thirdRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String fourthLeft = ConstantStrings.get("");
        String fourthRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(similarity(fourthLeft, fourthRight)).toString());
        System.out.println(isSimilar(fourthLeft, fourthRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String fifthLeft = ConstantStrings.get("");
        String fifthRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(similarity(fifthLeft, fifthRight)).toString());
        System.out.println(isSimilar(fifthLeft, fifthRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String sixthLeft = ConstantStrings.get("");
        String sixthRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(similarity(sixthLeft, sixthRight)).toString());
        System.out.println(isSimilar(sixthLeft, sixthRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String seventhLeft = ConstantStrings.get("");
        String seventhRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(similarity(seventhLeft, seventhRight)).toString());
        System.out.println(isSimilar(seventhLeft, seventhRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String eighthLeft = ConstantStrings.get("");
        String eighthRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(similarity(eighthLeft, eighthRight)).toString());
        System.out.println(isSimilar(eighthLeft, eighthRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String ninthLeft = ConstantStrings.get("");
        String ninthRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(similarity(ninthLeft, ninthRight)).toString());
        System.out.println(isSimilar(ninthLeft, ninthRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        String tenthLeft = ConstantStrings.get("");
        String tenthRight = ConstantStrings.get("");
        System.out.println(ConstantStrings.get(""));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(similarity(tenthLeft, tenthRight)).toString());
        System.out.println(isSimilar(tenthLeft, tenthRight, 85) ? ConstantStrings.get("") : ConstantStrings.get(""));
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        String generated = generateString(10);
        System.out.println(generated);
        if (System.currentTimeMillis() > 0L) {
            return;
        }
        try {
            DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(ConstantStrings.get("")))));
            int written = writeTree(new File(ConstantStrings.get("")), null, stream, true);
            System.out.println(new StringBuilder(ConstantStrings.get("")).append(written).toString());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String tokenInput = ConstantStrings.get("");
        TextTokenizer tokenizer = new TextTokenizer(tokenInput, ConstantStrings.get(""), true);
        int tokenIndex;
        for (int current = tokenIndex = 0; current < tokenizer.count(); current = tokenIndex) {
            PrintStream out = System.out;
            StringBuilder builder = new StringBuilder(ConstantStrings.get("")).append(tokenIndex).append(ConstantStrings.get(""))
                    .append(tokenizer.token(tokenIndex)).append(ConstantStrings.get("")).append(tokenizer.token(tokenIndex).length());
            String suffix = ConstantStrings.get("");
            tokenIndex++;
            out.println(builder.append(suffix).toString());
        }
        if (tokenInput.length() > 0) {
            return;
        }
        String original;
        if (decode(encode(original = ConstantStrings.get("")))
                .equals(original)) {
            System.out.println(ConstantStrings.get(""));
        } else {
            System.out.println(ConstantStrings.get(""));
            System.out.println(original);
            System.out.println(decode(encode(original)));
            System.out.println(encode(original));
        }
        long threshold = 4L;
        if (4L > 0L) {
            return;
        }
        System.out.println(newId());
        int idIndex;
        for (int current = idIndex = 0; current < 10; current = idIndex) {
            String id;
            if (!isValidId(id = newId())) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(id).toString());
            }
            idIndex++;
        }
        System.out.println(ConstantStrings.get(""));
        System.out.println(escapeString(ConstantStrings.get(""), '\'', '\''));
        System.out.println(escapeString(ConstantStrings.get(""), '\'', '\\'));
        System.out.println(escapeString(ConstantStrings.get(""), '\'', '\\'));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(formatPercent(34.564242)).toString());
        setProxy("", 8088, -1, null, null, null);
        try {
            String address;
            String before = readContent(address = ConstantStrings.get(""));
            System.out.println(before);
            System.out.println(ConstantStrings.get(""));
            setProxy(null, -1, -1, null, null, null);
            setProperty(ConstantStrings.get(""), "");
            String after = readContent(address);
            System.out.println(after);
            if (before.equals(after)) {
                System.out.println(ConstantStrings.get(""));
            }
        } catch (ContentException e) {
            e.printStackTrace();
        }
        ConstantStrings.get("");
        System.out.println(new StringBuilder(String.valueOf(parseValue(ConstantStrings.get(""))))
                .append(ConstantStrings.get("")).toString());
        System.out.println(new StringBuilder(String.valueOf(parseValue(ConstantStrings.get(""))))
                .append(ConstantStrings.get("")).toString());
        System.out.println(new StringBuilder(String.valueOf(parseValue(ConstantStrings.get(""))))
                .append(ConstantStrings.get("")).toString());
        long folderSize = calculateSize(new File(ConstantStrings.get("")));
        System.out.println(new StringBuilder(ConstantStrings.get("")).append(formatBytes(folderSize)).append(ConstantStrings.get(""))
                .append(folderSize).append(ConstantStrings.get("")).toString());
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            long copied = copyFileReturningSize(new File(ConstantStrings.get("")), buffer);
            System.out.println(new StringBuilder(ConstantStrings.get("")).append(copied)
                    .append(ConstantStrings.get("")).append(buffer.toByteArray().length).toString());
            String firstPath;
            if (!convertText(firstPath = ConstantStrings.get(""), true).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(firstPath)
                        .append(ConstantStrings.get("")).append(convertText(firstPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!convertText(firstPath, false).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(firstPath)
                        .append(ConstantStrings.get("")).append(convertText(firstPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            String secondPath;
            if (!convertText(secondPath = ConstantStrings.get(""), true).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(secondPath)
                        .append(ConstantStrings.get("")).append(convertText(secondPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!convertText(secondPath, false).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(secondPath)
                        .append(ConstantStrings.get("")).append(convertText(secondPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            String thirdPath;
            if (!convertText(thirdPath = ConstantStrings.get(""), true)
                    .equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(thirdPath)
                        .append(ConstantStrings.get("")).append(convertText(thirdPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!convertText(thirdPath, false).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(thirdPath)
                        .append(ConstantStrings.get("")).append(convertText(thirdPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            String emptyPath = "";
            if (!convertText("", true).equals("")) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(emptyPath)
                        .append(ConstantStrings.get("")).append(convertText(emptyPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!convertText(emptyPath, false).equals("")) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(emptyPath)
                        .append(ConstantStrings.get("")).append(convertText(emptyPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            String fourthPath;
            if (!convertText(fourthPath = ConstantStrings.get(""), true).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(fourthPath)
                        .append(ConstantStrings.get("")).append(convertText(fourthPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!convertText(fourthPath, false).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(fourthPath)
                        .append(ConstantStrings.get("")).append(convertText(fourthPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            String fifthPath;
            if (!convertText(fifthPath = ConstantStrings.get(""), true).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(fifthPath)
                        .append(ConstantStrings.get("")).append(convertText(fifthPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!convertText(fifthPath, false).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(fifthPath)
                        .append(ConstantStrings.get("")).append(convertText(fifthPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            String sixthPath;
            if (!convertText(sixthPath = ConstantStrings.get(""), true).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(sixthPath)
                        .append(ConstantStrings.get("")).append(convertText(sixthPath, true))
                        .append(ConstantStrings.get("")).toString());
            }
            if (!convertText(sixthPath, false).equals(ConstantStrings.get(""))) {
                System.out.println(new StringBuilder(ConstantStrings.get("")).append(sixthPath)
                        .append(ConstantStrings.get("")).append(convertText(sixthPath, false))
                        .append(ConstantStrings.get("")).toString());
            }
            System.out.println(ConstantStrings.get(""));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
