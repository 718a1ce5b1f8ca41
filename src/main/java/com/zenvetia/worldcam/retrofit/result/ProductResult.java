package com.zenvetia.worldcam.retrofit.result;

import java.util.List;

/** The plans on offer (package size in bytes); buying one is not part of this API. */
public class ProductResult extends BaseResult<List<ProductResult.DataBean>> {

    public static class DataBean {
        private String name;
        private long packageSize;

        public String getName() { return name; }

        public long getPackageSize() { return packageSize; }
    }
}
