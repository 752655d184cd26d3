package com.morpho.morphosmart.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MorphoSmart SDK (not to be had here): the templates a capture made and, when
 * full image retrieval is on, the image of each.
 */
public class TemplateList {
    private final List<Template> templates = new ArrayList<>();
    private final List<MorphoImage> images = new ArrayList<>();
    boolean fullImageRetrieving;

    public void setActivateFullImageRetrieving(boolean activate) {
        fullImageRetrieving = activate;
    }

    void add(Template template, MorphoImage image) {
        templates.add(template);
        images.add(fullImageRetrieving ? image : null);
    }

    public int getNbTemplate() {
        return templates.size();
    }

    public Template getTemplate(int index) {
        return templates.get(index);
    }

    public MorphoImage getImage(int index) {
        return images.get(index);
    }
}
