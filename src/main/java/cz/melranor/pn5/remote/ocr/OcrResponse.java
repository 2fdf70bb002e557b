package cz.melranor.pn5.remote.ocr;

/**
 * Where an OcrAgent found the image.
 */
public interface OcrResponse {

    /**
     * The centre of the found image, relative to the top-left corner of the screenshot.
     */
    Coordinates buttonCenter();

    /**
     * A point; the values may have fractions.
     */
    interface Coordinates {

        double x();

        double y();
    }
}
