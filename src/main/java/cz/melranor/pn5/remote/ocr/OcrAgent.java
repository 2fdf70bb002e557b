package cz.melranor.pn5.remote.ocr;

/**
 * Finds an image inside a screenshot of an element.
 */
public interface OcrAgent {

    OcrResponse findImage(byte[] elementScreenshot, byte[] image);
}
