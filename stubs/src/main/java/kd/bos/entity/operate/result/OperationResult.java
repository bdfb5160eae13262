/*
 * Stand-in for the platform class of that name: success, message and errors of an operation. Any
 * error added makes it fail.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;

    private String message;

    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
        success = false;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
