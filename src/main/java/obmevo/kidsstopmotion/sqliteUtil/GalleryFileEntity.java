package obmevo.kidsstopmotion.sqliteUtil;

/**
 * A gallery label: the work's file name without extension and the name shown for it.
 */
public class GalleryFileEntity {

    private String realName;
    private String showName;

    public GalleryFileEntity(String realName, String showName) {
        this.realName = realName;
        this.showName = showName;
    }

    public String getRealName() {
        return realName;
    }

    public String getShowName() {
        return showName;
    }
}
