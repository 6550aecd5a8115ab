package org.melmevik.polydium.client.perf;

/// Uniform names and their resolved slots for a pipeline, together with the pass in which they were last validated.
public interface PipelineUniforms {
    long polydium$validatedPass();

    void polydium$validatedPass(long pass);

    String[] polydium$uniformNames();

    int[] polydium$uniformSlots();
}
