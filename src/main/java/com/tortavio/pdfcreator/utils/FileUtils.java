package com.tortavio.pdfcreator.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.tortavio.pdfcreator.pdf.PDFGenerator;
import com.tortavio.pdfcreator.ui.document_editor.model.DocumentData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Storage helpers: PDFs under the external files dir, document files (.pcd) under internal files,
 * and images and signatures in private app dirs named by getDir.
 */
public class FileUtils {

    public static final String PDF_FILES_FOLDER = "PDFCreator";
    public static final String DOCUMENT_FILES_FOLDER = "document_files";
    public static final String SIGNATURES_FOLDER = "signatures";
    public static final String PDF_FILE_EXTENSION = "pdf";
    public static final String IMAGE_FILE_EXTENSION = "png";
    public static final String DOCUMENT_FILE_EXTENSION = "pcd";

    /**
     * Method is used to copy file.
     *
     * @param src source file.
     * @param dst destination file.
     * @throws IOException io exception.
     */
    private static void copy(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // A read of 0 bytes also ends the loop, as does -1 at end of stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // If opening either stream failed, the matching variable is still null here.
            in.close();
            out.close();
        }
    }

    /**
     * Method is used to create pdf document from views.
     *
     * @param context      context.
     * @param fileName     file name.
     * @param pageWidth    page width.
     * @param pageHeight   page height.
     * @param printedViews array of views for print.
     * @throws IOException if exception occur.
     */
    public static void saveAsPdf(Context context, String fileName,
                                 int pageWidth, int pageHeight, View... printedViews) throws IOException {
        // Never overwrites an existing PDF: the name is numbered until free, e.g. "a" becomes
        // "a(1)", then "a(2)".
        File pdfFile = new File(getPdfFolderPath(context) + "/" + fileName + "." + PDF_FILE_EXTENSION);
        while (pdfFile.exists()) {
            String numberedName;
            int lastOpenBracketIndex = fileName.lastIndexOf('(');
            if (lastOpenBracketIndex == -1) {
                numberedName = fileName + "(1)";
            } else {
                int lastClosedBracketIndex = fileName.lastIndexOf(')');
                // Takes the text between the last '(' and the last ')'; a '(' with no ')' after it
                // holds no number.
                String numberText = lastClosedBracketIndex > lastOpenBracketIndex
                        ? fileName.substring(lastOpenBracketIndex + 1, lastClosedBracketIndex) : "";
                int lastNumber = 0;
                try {
                    lastNumber = Integer.parseInt(numberText);
                } catch (NumberFormatException ignored) {
                }
                // Replaces every "(n)" in the name, not only the last one; a non-numeric group
                // gives n = 0.
                numberedName = fileName.replace("(" + lastNumber + ")", "(" + (lastNumber + 1) + ")");
                // Brackets without a number: start numbering instead of retrying the same name
                if (numberedName.equals(fileName)) {
                    numberedName = fileName + "(1)";
                }
            }
            fileName = numberedName;
            pdfFile = new File(getPdfFolderPath(context) + "/" + fileName + "." + PDF_FILE_EXTENSION);
        }
        // The stream is closed in any case; a PDF that fails half-way is removed.
        FileOutputStream os = new FileOutputStream(pdfFile);

        try {
            PDFGenerator.getInstance().createPDFDocument(os, pageWidth, pageHeight, printedViews);
        } catch (IOException | RuntimeException e) {
            pdfFile.delete();
            throw e;
        } finally {
            os.close();
        }
    }

    /**
     * Gets the path where the pdf documents are saved.
     *
     * @param context context.
     * @return full path to the pdf folder.
     */
    public static String getPdfFolderPath(Context context) {
        // getExternalFilesDir can return null when shared storage is unavailable, which fails
        // here.
        String basePath = context.getExternalFilesDir(null).getPath();
        File folder = new File(basePath, PDF_FILES_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    /**
     * Method is used to get files in documents folder.
     *
     * @param context context.
     * @return list of files in documents folder.
     */
    public static List<File> getDocumentFiles(Context context) {
        File directory = getDocumentsFolder(context);
        File[] documentFiles = directory.listFiles();
        List<File> result = new ArrayList<>();
        if (documentFiles != null) {
            for (File file : documentFiles) {
                // Matches ".pcd" anywhere in the name, not only as the extension.
                if (!file.isDirectory() && file.getName().contains("." + DOCUMENT_FILE_EXTENSION)) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /**
     * Method is used to read file content.
     *
     * @param context  context.
     * @param fileName file name.
     * @return content of the document file represented by fileName, or null on read error.
     */
    public static String readInternalFileContent(Context context, String fileName) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int len;
        byte[] buffer = new byte[1024];
        FileInputStream fis = null;
        try {
            File dir = getDocumentsFolder(context);
            // The extension is added only when the name does not already contain ".pcd".
            String name = fileName.contains("." + DOCUMENT_FILE_EXTENSION) ? fileName : fileName + "." + DOCUMENT_FILE_EXTENSION;
            File f = new File(dir, name);
            if (!f.exists()) {
                // A missing document is created empty, so the result is "" rather than null.
                f.createNewFile();
            }
            fis = new FileInputStream(f.getPath());
            // The bytes are gathered first and decoded once with the default charset, so a
            // multibyte character split across two 1024-byte chunks stays whole.
            while ((len = fis.read(buffer)) != -1) {
                result.write(buffer, 0, len);
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ignored) {
            }
        }

        return new String(result.toByteArray());
    }

    /**
     * Method is used to write document data to file.
     *
     * @param context      context.
     * @param fileName     file name.
     * @param documentData serialized document which should be saved in file with fileName.
     * @return file name, or null if writing failed.
     */
    public static String writeDocumentFile(Context context, String fileName, String documentData) {
        FileOutputStream fos = null;
        try {
            File dir = getDocumentsFolder(context);
            // Overwrites any existing file of that name; uniqueness comes from
            // getDocumentFileName.
            File f = new File(dir, fileName + "." + DOCUMENT_FILE_EXTENSION);
            fos = new FileOutputStream(f);
            // Encoded with the platform default charset, matching how readInternalFileContent
            // decodes it.
            fos.write(documentData.getBytes());
        } catch (Exception e) {
            Log.e("createPDF", "writeDocumentFile", e);
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ioe) {
                Log.e("createPDF", "writeDocumentFile IOException", ioe);
            }
        }
        return fileName;
    }

    /**
     * Gets the path where the document files are saved.
     *
     * @param context context.
     * @return File object for directory with document files.
     */
    public static File getDocumentsFolder(Context context) {
        File directory = new File(context.getFilesDir(), DOCUMENT_FILES_FOLDER);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Method is used to get a document file name which doesn't exist yet, numbering it if needed.
     *
     * @param context  context.
     * @param fileName current file name.
     * @return unique file name.
     */
    public static String getDocumentFileName(Context context, String fileName) {
        // Same numbering as saveAsPdf but checked against the documents folder; the returned name
        // has no extension.
        while (isDocumentFileExist(context, fileName + "." + DOCUMENT_FILE_EXTENSION)) {
            String numberedName;
            int numberOpenBracketIndex = fileName.lastIndexOf('(');
            if (numberOpenBracketIndex == -1) {
                numberedName = fileName + "(1)";
            } else {
                int numberClosedBracketIndex = fileName.lastIndexOf(')');
                int number = 0;
                try {
                    // The substring is inside the try, so odd bracket order just leaves number at
                    // 0.
                    String numberText = fileName.substring(numberOpenBracketIndex + 1, numberClosedBracketIndex);
                    number = Integer.parseInt(numberText);
                } catch (Exception ignored) {
                }
                numberedName = fileName.replace("(" + number + ")", "(" + (number + 1) + ")");
                // Brackets without a number: start numbering instead of retrying the same name
                if (numberedName.equals(fileName)) {
                    numberedName = fileName + "(1)";
                }
            }
            fileName = numberedName;
        }
        return fileName;
    }

    /**
     * Checks if file exist.
     *
     * @param context  context.
     * @param fileName file name.
     * @return true if file exist, false otherwise.
     */
    private static boolean isDocumentFileExist(Context context, String fileName) {
        File directory = getDocumentsFolder(context);
        File[] documentFiles = directory.listFiles();
        if (documentFiles != null) {
            for (File file : documentFiles) {
                // Exact, case-sensitive name match over a full directory listing on each call.
                if (file.getName().equals(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Method is used to generate a new image file in the given directory.
     *
     * @param context   context.
     * @param directory destination directory.
     * @return image file.
     */
    public static File getImageFile(Context context, String directory) {
        // Name is the current time in milliseconds, so two calls in the same millisecond give the
        // same file.
        String name = new Date().getTime() + "." + IMAGE_FILE_EXTENSION;
        ContextWrapper contextWrapper = new ContextWrapper(context.getApplicationContext());
        // getDir creates a private app directory prefixed with "app_" if it does not exist.
        File directoryFile = contextWrapper.getDir(directory, Context.MODE_PRIVATE);
        return new File(directoryFile, name);
    }

    /**
     * Method is used to store bitmap to destination folder.
     *
     * @param context     context.
     * @param imageFile   destination file.
     * @param imageSource image source.
     * @return uri pointing to stored file, if save has been completed successfully, null otherwise.
     */
    public static Uri storeImageInLocalFolder(Context context, File imageFile, Uri imageSource) {
        try {
            // Any failure decoding or writing returns null; a partly written file may stay on
            // disk.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageSource);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ignored) {
                }
            }
            return Uri.fromFile(imageFile);
        } catch (Exception e) {
            Log.e("createPDF", "storeImageInLocalFolder", e);
        }
        return null;
    }

    /**
     * Method is used to delete DocumentData object files from internal storage.
     *
     * @param context      context.
     * @param documentData DocumentData object.
     */
    public static void deleteDocumentFolderAndImageFiles(Context context, DocumentData documentData) {
        String imageDirectoryName = documentData.fileName;
        File documentFilesDirectory = getDocumentsFolder(context);
        File documentFile = new File(documentFilesDirectory, documentData.fileName + "." + DOCUMENT_FILE_EXTENSION);

        // The image directory shares the document name; it is emptied but not removed.
        File directory = context.getDir(imageDirectoryName, Context.MODE_PRIVATE);
        File[] files = directory.listFiles();
        // listFiles can return null, which would throw here.
        for (File imageFile : files) {
            try {
                imageFile.getCanonicalFile().delete();
            } catch (IOException ignore) {
            }
        }
        try {
            documentFile.getCanonicalFile().delete();
        } catch (IOException ignore) {
        }
    }

    /**
     * Method is used to delete image file.
     *
     * @param context       context.
     * @param directoryName directory.
     * @param imageName     image name.
     */
    public static void deleteImageFile(final Context context, final String directoryName, final String imageName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File directory = context.getDir(directoryName, Context.MODE_PRIVATE);
                File file = new File(directory, imageName);
                try {
                    file.getCanonicalFile().delete();
                } catch (IOException ignore) {
                }
            }
        }).start();
    }

    /**
     * Method is used to get size of document and related images.
     *
     * @param context  context.
     * @param fileName name of document.
     * @return formatted total size.
     */
    public static String calculateTotalDocumentAndImagesFilesSize(Context context, String fileName) {
        long length = 0;

        File documentFilesDirectory = getDocumentsFolder(context);
        File documentFile = new File(documentFilesDirectory, fileName + "." + DOCUMENT_FILE_EXTENSION);
        length = length + documentFile.length();

        File directory = context.getDir(fileName, Context.MODE_PRIVATE);
        // As in the delete method, a null listing throws; a missing document file adds 0.
        File[] files = directory.listFiles();
        for (File file : files) {
            length = length + file.length();
        }

        return convertBytesToStringRepresentation(length);
    }

    /**
     * Method is used to convert bytes to it string representation.
     *
     * @param bytes count of bytes.
     * @return pretty string representation of bytes count.
     */
    public static String convertBytesToStringRepresentation(long bytes) {
        // Zero and negative sizes give "0" without units or brackets.
        if (bytes <= 0) {
            return "0";
        }
        final String[] units = new String[]{"Bytes", "KB", "MB", "GB", "TB"};

        // Picks the 1024 power, e.g. 1536 bytes gives group 1 and "(1.5 KB)". Sizes of 1024^5 or
        // more would index past "TB".
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return ("(" + new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " "
                + units[digitGroups] + ")");

    }

    /**
     * Method is used to print internal app files.
     *
     * @param context context.
     */
    public static void printInternalFiles(Context context) {
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getFilesDir();
        printInternalDirectoriesAndFiles(context, directory, "");
    }

    /**
     * Method is used to print all directories and files in directory.
     *
     * @param context       context.
     * @param directory     directory to print.
     * @param parentDirName name of parent directory.
     */
    private static void printInternalDirectoriesAndFiles(Context context, File directory, String parentDirName) {
        if (directory.exists() && directory.isDirectory()) {
            // Tooling directories are skipped when logging or recursing.
            if (!directory.getName().equals("app_instant-run")) {
                Log.i("files", parentDirName + " -> " + (directory.getName()));
            }

            if (!(directory.getName().equals("dex") || directory.getName().equals("instant-run"))) {
                File[] files = directory.listFiles();
                for (File file : files) {
                    // Strips the last 4 characters, ".pcd", to get the matching image directory
                    // name.
                    String name = file.getName().contains("." + DOCUMENT_FILE_EXTENSION) ? file.getName().substring(0, file.getName().length() - 4) : file.getName();
                    ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                    // Recurses into the getDir directory named after each entry, not into the
                    // entry itself.
                    File dir = cw.getDir(name, Context.MODE_PRIVATE);
                    printInternalDirectoriesAndFiles(context, dir, directory.getName());
                }
            }
        } else if (directory.exists()) {
            Log.i("files", (directory.isDirectory() ? "D" : "F") + "  ----> " + directory.getAbsolutePath());
        }
    }

    /**
     * Gets the path where the signature files are saved.
     *
     * @param context context.
     * @return File object for directory with signature files.
     */
    private static File getSignaturesFolder(Context context) {
        // This folder is under getFilesDir, while the methods below use getDir(SIGNATURES_FOLDER), a
        // different directory.
        File directory = new File(context.getFilesDir(), SIGNATURES_FOLDER);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Method is used to retrieve signatures files.
     *
     * @param context context.
     * @return list of signature files.
     */
    public static List<File> getSignatureFiles(Context context) {
        List<File> allFiles = new ArrayList<>();
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir(SIGNATURES_FOLDER, Context.MODE_PRIVATE);
        // Throws if listFiles returns null.
        allFiles.addAll(Arrays.asList(directory.listFiles()));
        return allFiles;
    }

    /**
     * Method is used to generate valid filename for signature.
     *
     * @param context context.
     * @return generated file for signature.
     */
    private static File getSignatureFile(Context context) {
        // Millisecond timestamp name; two saves in the same millisecond overwrite each other.
        String name = new Date().getTime() + "." + IMAGE_FILE_EXTENSION;
        ContextWrapper contextWrapper = new ContextWrapper(context.getApplicationContext());
        File directory = contextWrapper.getDir(SIGNATURES_FOLDER, Context.MODE_PRIVATE);
        return new File(directory, name);
    }

    /**
     * Method is used to store signature(bitmap) to destination folder.
     *
     * @param context   context.
     * @param signature signature bitmap.
     * @return uri pointing to stored file, if save has been completed successfully, null otherwise.
     */
    public static Uri storeSignatureInLocalFolder(Context context, Bitmap signature) {
        File imageFile = getSignatureFile(context);

        try {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(imageFile);
                // Saved as lossless PNG; the quality argument is ignored for PNG.
                signature.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ignored) {
                }
            }
            return Uri.fromFile(imageFile);
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Method is used to delete signature file.
     *
     * @param context       context.
     * @param signatureName signature files name.
     */
    public static void deleteSignatureFile(Context context, String signatureName) {
        File directory = context.getDir(SIGNATURES_FOLDER, Context.MODE_PRIVATE);
        File file = new File(directory, signatureName);
        try {
            // Resolving the canonical path can throw; then nothing is deleted.
            file.getCanonicalFile().delete();
        } catch (IOException ignore) {
        }
    }

}
