// Stand-in for the outside upload SDK, written for this project.
package com.funplus.sdk.upload;

import com.funplus.sdk.upload.bean.FPUploadFile;

import java.util.List;

public interface FunUploadListener {
    void process(double progress);

    void onComplete(List<FPUploadFile> files);

    void onFail(String errorMsg);
}
