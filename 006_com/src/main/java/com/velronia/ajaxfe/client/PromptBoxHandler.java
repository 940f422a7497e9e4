package com.velronia.ajaxfe.client;

/**
 * What PromptBox hands its answer to (stood nowhere; written from its call).
 */
public interface PromptBoxHandler {

	void handlerAnswerAfterPrompt(String answer, boolean answerFlag, int promptId);
}
