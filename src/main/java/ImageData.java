/**
 * Tables of the image bundle "img": tables[0] lists the images the menu draws.
 */
public final class ImageData {

    public int tables[][] = new int[][]{
        {74, 75, 82, 83, 85, 88, 89, 90}
    };
}
