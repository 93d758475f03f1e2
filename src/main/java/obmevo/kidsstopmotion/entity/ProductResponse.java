package obmevo.kidsstopmotion.entity;

import java.util.List;

/**
 * The product list: {"sucess": true, "data": [ProductInfo, ...]}.
 */
public class ProductResponse {
    private boolean sucess;
    private List<ProductInfo> data;

    public boolean isSucess() {
        return sucess;
    }

    public List<ProductInfo> getData() {
        return data;
    }
}
