/*
 * Declares callbacks for bot templates. They cover navigation and confirm hooks, message and error
 * strings, and per-template open, start, share, delete, copy, edit and select actions, each
 * carrying a BotTemplateOperationItem.
 */
package app.listener;

import com.zalvelio.forbittrex.modules.bots.domain.model.BotTemplateOperationItem;

import java.util.ArrayList;

public interface TemplateListener {
    void onBack();
    void onClear();
    void onRefresh();
    void onCancel();
    void onConfirm();
    void onTemplateOpen(BotTemplateOperationItem templateItem);
    void showMessage(String message);
    void showError(String error);
    void onTemplateStart(BotTemplateOperationItem templateItem);
    void onTemplateShare(BotTemplateOperationItem templateItem);
    void onTemplateDelete(BotTemplateOperationItem templateItem);
    void onTemplateCopy(BotTemplateOperationItem templateItem);
    void onTemplateEdit(BotTemplateOperationItem templateItem);
    void onTemplateSelected(BotTemplateOperationItem templateItem);
    /**
     * Six raw lists are passed in a fixed order, followed by one boolean. All six lists share a
     * type, so a caller that reorders them still compiles and only position tells them apart.
     */
    void onTemplatesLoaded(ArrayList commonTemplates, ArrayList starredTemplates, ArrayList nonBrokerTemplates, ArrayList botTypeTemplates, ArrayList pairCoinTemplates, ArrayList brokerTemplates, boolean newList);
}
