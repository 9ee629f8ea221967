package dk.jalbetix.cs.sw808f17.ecorabbit;

/**
 * One achievement as the API sends it. The image name also names the string shown with it.
 */
public class Achievement {
    private final int id;
    private final String name;
    private final String code;
    private final String image;
    private final boolean achieved;

    public Achievement(int id, String name, String code, String image, boolean achieved) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.image = image;
        this.achieved = achieved;
    }

    public boolean isAchieved() {
        return achieved;
    }

    public String getImage() {
        return image;
    }
}
