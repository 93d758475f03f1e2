package obmevo.kidsstopmotion.entity;

/**
 * One product of the product list, as the JSON object
 * {"id": 3, "name": "...", "versionCode": 2, "downloadUrl": "..."}.
 */
public class ProductInfo {
    private int id;
    private String name;
    private int versionCode;
    private String downloadUrl;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
