package com.zenvetia.worldcam.retrofit.result;

/** One project, with the same fields as a row of ProjectResult. */
public class GetProjectResult extends BaseResult<ProjectResult.DataBean.RecordsBean> {
}
