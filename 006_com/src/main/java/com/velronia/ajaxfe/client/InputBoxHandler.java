package com.velronia.ajaxfe.client;

/**
 * What InputBox, ChoiceBox and QuestionBox hand their answer to (stood nowhere;
 * written from their calls).
 */
public interface InputBoxHandler {

	void inputBoxOkClicked(int requestId, String value);

	void inputBoxCancelClicked(int requestId);
}
