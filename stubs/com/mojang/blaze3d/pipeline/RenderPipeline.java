// Stand-in for blaze3d's RenderPipeline: a pipeline handle passed to GuiGraphicsExtractor#blit.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline() {}
