/*
 * Builds the GGUF header in memory, then writes it and the tensor data to a sparse file. write
 * first fills the embedding and output tensors that decide each token's successor, then gathers
 * the metadata and the tensor shapes in insertion order. It serializes both into header through
 * raw, string and value, computing each tensor's offset along the way, and then seeks to those
 * offsets to write the non-zero tensors. Only the embeddings, output, norms and query and key
 * weights are written; every other tensor stays a zero hole after setLength.
 */
package com.pelrilor.life;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Writes a small llama-architecture GGUF v3 model for tests: a byte vocabulary with chatml special tokens,
 * seeded attention weights and zero attention and feed-forward outputs, so each next token depends on
 * the current one alone: after the prompt's closing newline it answers "OK" then end-of-generation, or,
 * repeating, "OKOK..." until maxTokens or the context is full. Its size makes a long run last tens of
 * seconds; the zero tensors are left as holes in a sparse file.
 */
final class TinyModel {
    private static final int EMBD = 1024;
    private static final int FF = 4096;
    private static final int LAYERS = 4;
    private static final int BYTES = 5;  // id of <0x00>; before it <unk> <s> </s> <|im_start|> <|im_end|>
    /**
     * Five special tokens plus one token per byte value makes 261.
     */
    private static final int VOCAB = BYTES + 256;

    /**
     * The whole header is collected before the file is opened, because the data section's start
     * depends on the header's final size.
     */
    private final ByteArrayOutputStream header = new ByteArrayOutputStream();
    /**
     * raw takes the first n bytes of this little-endian buffer, which are the low n bytes of the
     * value.
     */
    private final ByteBuffer scratch = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

    static void write(File file, boolean repeating, long paddedLength) throws Exception {
        // Both matrices are VOCAB rows of EMBD floats, one row per token: 261 × 1024 = 267_264
        // floats each.
        float[] embeddings = new float[VOCAB * EMBD];
        float[] output = new float[VOCAB * EMBD];
        for (int token = 0; token < VOCAB; token++) {
            embeddings[token * EMBD + 3] = 1;  // every token points along axis 3 ...
        }
        // Token ids of the chain's bytes: the newline is 5 + 10 = 15, 'O' is 5 + 79 = 84 and 'K'
        // is 5 + 75 = 80.
        int[] chain = {BYTES + '\n', BYTES + 'O', BYTES + 'K'};
        for (int axis = 0; axis < chain.length; axis++) {
            embeddings[chain[axis] * EMBD + 3] = 0;  // ... but '\n', 'O' and 'K', along 0, 1, 2
            embeddings[chain[axis] * EMBD + axis] = 1;
        }
        // A token's logit is its output row times the current embedding. The newline is 1 on axis
        // 0, so only the 'O' row, with 10 on that axis, scores above zero.
        output[(BYTES + 'O') * EMBD] = 10;            // '\n' -> 'O'
        output[(BYTES + 'K') * EMBD + 1] = 10;        // 'O' -> 'K'
        // Row 2 is </s>, the eos id set below; when repeating, 'K' leads back to 'O' instead.
        output[(repeating ? BYTES + 'O' : 2) * EMBD + 2] = 10;  // 'K' -> 'O' or </s>

        Map<String, Object> kv = new LinkedHashMap<>();
        kv.put("general.architecture", "llama");
        kv.put("llama.context_length", 2048);
        kv.put("llama.embedding_length", EMBD);
        kv.put("llama.block_count", LAYERS);
        kv.put("llama.feed_forward_length", FF);
        // 16 heads of 1024 / 16 = 64 dimensions, with as many key-value heads.
        kv.put("llama.attention.head_count", 16);
        kv.put("llama.attention.head_count_kv", 16);
        kv.put("llama.attention.layer_norm_rms_epsilon", 1e-5f);
        kv.put("tokenizer.ggml.model", "llama");
        // The five special tokens take ids 0 to 4 in this order, which matches the bos id 1 and
        // eos id 2 below.
        List<String> tokens = new ArrayList<>(List.of("<unk>", "<s>", "</s>", "<|im_start|>", "<|im_end|>"));
        int[] types = new int[VOCAB];
        for (int i = 0; i < VOCAB; i++) {
            // Id 0 gets 2, ids 1 to 4 get 3, and id 5 onward gets 6.
            types[i] = i == 0 ? 2 : i < BYTES ? 3 : 6;  // unknown, control, byte
            if (i >= BYTES) {
                // Byte tokens are named <0x00> to <0xFF>; id 5 + 'O' is <0x4F>.
                tokens.add(String.format("<0x%02X>", i - BYTES));
            }
        }
        kv.put("tokenizer.ggml.tokens", tokens);
        kv.put("tokenizer.ggml.scores", new float[VOCAB]);
        kv.put("tokenizer.ggml.token_type", types);
        kv.put("tokenizer.ggml.bos_token_id", 1);
        kv.put("tokenizer.ggml.eos_token_id", 2);
        // The template ends with the assistant header and a newline, so the prompt's last token is
        // the newline and the first generated token is 'O'.
        kv.put("tokenizer.chat_template", "{% for message in messages %}<|im_start|>{{ message.role }}\n"
                + "{{ message.content }}<|im_end|>\n{% endfor %}<|im_start|>assistant\n");

        Map<String, long[]> shapes = new LinkedHashMap<>();  // ggml order: row length first
        shapes.put("token_embd.weight", new long[] {EMBD, VOCAB});
        shapes.put("output_norm.weight", new long[] {EMBD});
        shapes.put("output.weight", new long[] {EMBD, VOCAB});
        for (int block = 0; block < LAYERS; block++) {
            for (String name : List.of("attn_norm", "ffn_norm")) {
                shapes.put("blk." + block + "." + name + ".weight", new long[] {EMBD});
            }
            for (String name : List.of("attn_q", "attn_k", "attn_v", "attn_output")) {
                shapes.put("blk." + block + "." + name + ".weight", new long[] {EMBD, EMBD});
            }
            // ffn_gate and ffn_up map EMBD to FF and ffn_down maps back; all three stay zero. With
            // the three top-level tensors, this makes 3 + 4 × 9 = 39 tensors.
            shapes.put("blk." + block + ".ffn_gate.weight", new long[] {EMBD, FF});
            shapes.put("blk." + block + ".ffn_up.weight", new long[] {EMBD, FF});
            shapes.put("blk." + block + ".ffn_down.weight", new long[] {FF, EMBD});
        }

        TinyModel gguf = new TinyModel();
        // The file starts with the format's magic number, version 3, then the tensor count (39)
        // and the key-value count (15).
        gguf.raw(4, 0x46554747L).raw(4, 3).raw(8, shapes.size()).raw(8, kv.size());
        for (Map.Entry<String, Object> entry : kv.entrySet()) {
            gguf.string(entry.getKey()).value(entry.getValue());
        }
        Map<String, Long> offsets = new LinkedHashMap<>();
        long offset = 0;
        for (Map.Entry<String, long[]> shape : shapes.entrySet()) {
            // Each tensor entry holds its name, dimension count, dimensions, type and offset
            // within the data section.
            gguf.string(shape.getKey()).raw(4, shape.getValue().length);
            // The byte size starts at 4, one f32, and is multiplied by each dimension: token_embd
            // is 4 × 1024 × 261 = 1_069_056 bytes.
            long size = 4;
            for (long dim : shape.getValue()) {
                gguf.raw(8, dim);
                size *= dim;
            }
            gguf.raw(4, 0).raw(8, offset);  // f32
            offsets.put(shape.getKey(), offset);
            // Offsets round up to 32 bytes. Every size here is a multiple of 4096, so the rounding
            // changes nothing.
            offset += (size + 31) / 32 * 32;
        }
        // The data section starts at the header size rounded up to 32; a 1000-byte header would
        // put it at 1024.
        long dataStart = (gguf.header.size() + 31) / 32 * 32;
        // A fixed seed gives every written model identical query and key weights.
        Random random = new Random(42);
        file.getParentFile().mkdirs();
        // Deleting first drops any earlier content, so every byte not written below reads as zero
        // after setLength.
        file.delete();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(gguf.header.toByteArray());
            // The file is extended to the padding or to the end of the last tensor, whichever is
            // larger; a padding of 0 gives the exact size.
            out.setLength(Math.max(paddedLength, dataStart + offset));
            for (Map.Entry<String, Long> tensor : offsets.entrySet()) {
                String name = tensor.getKey();
                float[] data = name.equals("token_embd.weight") ? embeddings
                        : name.equals("output.weight") ? output
                        : name.endsWith("norm.weight") ? ones()
                        : name.contains("attn_q") || name.contains("attn_k") ? seeded(random)
                        : null;  // zero: left as a hole
                // A null choice leaves the tensor unwritten, as zeros.
                if (data != null) {
                    ByteBuffer bytes = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
                    bytes.asFloatBuffer().put(data);
                    // Each tensor lands at the data start plus the offset recorded in its entry.
                    out.seek(dataStart + tensor.getValue());
                    out.write(bytes.array());
                }
            }
        }
    }

    private static float[] ones() {
        float[] values = new float[EMBD];
        Arrays.fill(values, 1);
        return values;
    }

    private static float[] seeded(Random random) {
        // EMBD × EMBD values, the shape of attn_q and attn_k, drawn from a Gaussian and scaled by
        // 0.02.
        float[] values = new float[EMBD * EMBD];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) random.nextGaussian() * 0.02f;
        }
        return values;
    }

    private TinyModel raw(int bytes, long value) {
        // clear resets the position so that putLong fills the 8 bytes from index 0.
        scratch.clear();
        scratch.putLong(value);
        // Low bytes come first, so raw(4, 3) writes 03 00 00 00.
        header.write(scratch.array(), 0, bytes);
        return this;
    }

    private TinyModel string(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // A string is a 64-bit byte length followed by its UTF-8 bytes, with no terminator.
        raw(8, bytes.length);
        header.write(bytes, 0, bytes.length);
        return this;
    }

    // GGUF value types: 4 uint32, 5 int32, 6 float32, 8 string, 9 array
    @SuppressWarnings("unchecked")
    private TinyModel value(Object value) {
        if (value instanceof Integer) {
            // Each value is its type code followed by its payload; an Integer becomes a 4-byte
            // uint32.
            return raw(4, 4).raw(4, (Integer) value);
        } else if (value instanceof Float) {
            return raw(4, 6).raw(4, Float.floatToIntBits((Float) value));
        } else if (value instanceof String) {
            return raw(4, 8).string((String) value);
        } else if (value instanceof List) {
            // An array carries its element type and a 64-bit count before the elements, and a List
            // is read as Strings.
            raw(4, 9).raw(4, 8).raw(8, ((List<String>) value).size());
            ((List<String>) value).forEach(this::string);
        } else if (value instanceof float[]) {
            raw(4, 9).raw(4, 6).raw(8, ((float[]) value).length);
            for (float item : (float[]) value) {
                raw(4, Float.floatToIntBits(item));
            }
        } else {
            // Any other value is cast to int[], so an unexpected type throws ClassCastException.
            raw(4, 9).raw(4, 5).raw(8, ((int[]) value).length);
            for (int item : (int[]) value) {
                raw(4, item);
            }
        }
        return this;
    }
}
