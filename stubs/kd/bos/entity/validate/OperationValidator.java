/*
 * Stand-in for the host platform's validator base: it holds the bills to check and the messages
 * given to them. A message without a level is an Error.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class OperationValidator {

    public record Message(ExtendedDataEntity dataEntity, String text, ErrorLevel level) {
    }

    private ExtendedDataEntity[] dataEntities;
    private final List<Message> messages = new ArrayList<>();

    public void validate() {
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String text) {
        addMessage(dataEntity, text, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String text, ErrorLevel level) {
        messages.add(new Message(dataEntity, text, level));
    }

    public List<Message> getMessages() {
        return messages;
    }
}
