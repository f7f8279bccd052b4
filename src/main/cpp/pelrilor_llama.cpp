// pelrilor_llama: the JNI engine behind PelrilorAIPlugin's native methods, over llama.cpp.
#include <jni.h>

#include <algorithm>
#include <atomic>
#include <chrono>
#include <cstdio>
#include <mutex>
#include <set>
#include <string>
#include <thread>
#include <vector>

#include "llama.h"

namespace {

std::mutex engineMutex;   // model, context and generation
std::mutex stateMutex;    // last error, running request, cancel requests
llama_model *model = nullptr;
llama_context *ctx = nullptr;
std::string lastError;
std::string logError;
bool logErrorOpen = false;
std::string runningRequest;
bool running = false;
std::set<std::string> cancelledRequests;
std::atomic<bool> cancelFlag(false);

void setError(const std::string &error) {
    std::lock_guard<std::mutex> lock(stateMutex);
    lastError = error;
}

// llama.cpp reports why a load failed only through its log: keep the last error line.
void logCallback(ggml_log_level level, const char *text, void *) {
    std::lock_guard<std::mutex> lock(stateMutex);
    if (level == GGML_LOG_LEVEL_ERROR) {
        logError = text;
        logErrorOpen = true;
    } else if (level == GGML_LOG_LEVEL_CONT && logErrorOpen) {
        logError += text;
    } else {
        logErrorOpen = false;
    }
}

bool abortCallback(void *) {
    return cancelFlag.load();
}

std::string toUtf8(JNIEnv *env, jstring value) {
    if (value == nullptr) {
        return "";
    }
    jclass stringClass = env->FindClass("java/lang/String");
    jmethodID getBytes = env->GetMethodID(stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = env->NewStringUTF("UTF-8");
    auto bytes = (jbyteArray) env->CallObjectMethod(value, getBytes, charset);
    jsize length = env->GetArrayLength(bytes);
    std::string result(length, '\0');
    env->GetByteArrayRegion(bytes, 0, length, reinterpret_cast<jbyte *>(&result[0]));
    return result;
}

// Real UTF-8 to a Java string: NewStringUTF takes modified UTF-8 and breaks emoji.
jstring fromUtf8(JNIEnv *env, const std::string &value) {
    jbyteArray bytes = env->NewByteArray((jsize) value.size());
    env->SetByteArrayRegion(bytes, 0, (jsize) value.size(), reinterpret_cast<const jbyte *>(value.data()));
    jclass stringClass = env->FindClass("java/lang/String");
    jmethodID init = env->GetMethodID(stringClass, "<init>", "([BLjava/lang/String;)V");
    jstring charset = env->NewStringUTF("UTF-8");
    return (jstring) env->NewObject(stringClass, init, bytes, charset);
}

std::string jsonString(const std::string &value) {
    std::string out = "\"";
    for (unsigned char c : value) {
        if (c == '"' || c == '\\') {
            out += '\\';
            out += (char) c;
        } else if (c < 0x20) {
            char escaped[8];
            snprintf(escaped, sizeof(escaped), "\\u%04x", c);
            out += escaped;
        } else {
            out += (char) c;
        }
    }
    return out + "\"";
}

void freeModel() {
    if (ctx != nullptr) {
        llama_free(ctx);
        ctx = nullptr;
    }
    if (model != nullptr) {
        llama_model_free(model);
        model = nullptr;
    }
}

std::string applyTemplate(const std::string &systemPrompt, const std::string &prompt) {
    std::vector<llama_chat_message> messages;
    if (!systemPrompt.empty()) {
        messages.push_back({"system", systemPrompt.c_str()});
    }
    messages.push_back({"user", prompt.c_str()});
    const char *tmpl = llama_model_chat_template(model, nullptr);
    int32_t length = llama_chat_apply_template(tmpl, messages.data(), messages.size(), true, nullptr, 0);
    if (length < 0) {
        tmpl = "chatml";  // the model's own template is unknown to llama.cpp
        length = llama_chat_apply_template(tmpl, messages.data(), messages.size(), true, nullptr, 0);
    }
    std::vector<char> buffer(length + 1);
    llama_chat_apply_template(tmpl, messages.data(), messages.size(), true, buffer.data(), (int32_t) buffer.size());
    return std::string(buffer.data(), length);
}

double millisSince(std::chrono::steady_clock::time_point start) {
    return std::chrono::duration<double, std::milli>(std::chrono::steady_clock::now() - start).count();
}

}  // namespace

extern "C" JNIEXPORT jboolean JNICALL
Java_com_pelrilor_life_ai_PelrilorAIPlugin_nativeLoadModel(JNIEnv *env, jobject, jstring modelPath, jint contextTokens) {
    std::lock_guard<std::mutex> lock(engineMutex);
    static bool backendReady = false;
    if (!backendReady) {
        llama_log_set(logCallback, nullptr);
        llama_backend_init();
        backendReady = true;
    }
    freeModel();
    {
        std::lock_guard<std::mutex> state(stateMutex);
        logError.clear();
        lastError.clear();
    }
    std::string path = toUtf8(env, modelPath);
    llama_model_params modelParams = llama_model_default_params();
    modelParams.n_gpu_layers = 0;
    model = llama_model_load_from_file(path.c_str(), modelParams);
    if (model == nullptr) {
        std::lock_guard<std::mutex> state(stateMutex);
        lastError = logError.empty() ? "native_model_load_failed: " + path : logError;
        while (!lastError.empty() && (lastError.back() == '\n' || lastError.back() == ' ')) {
            lastError.pop_back();
        }
        return JNI_FALSE;
    }
    llama_context_params contextParams = llama_context_default_params();
    contextParams.n_ctx = contextTokens;
    contextParams.n_batch = contextTokens;
    int threads = std::max(1, (int) std::thread::hardware_concurrency() / 2);
    contextParams.n_threads = threads;
    contextParams.n_threads_batch = threads;
    ctx = llama_init_from_model(model, contextParams);
    if (ctx == nullptr) {
        freeModel();
        setError("native_context_init_failed");
        return JNI_FALSE;
    }
    llama_set_abort_callback(ctx, abortCallback, nullptr);
    return JNI_TRUE;
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_pelrilor_life_ai_PelrilorAIPlugin_nativeUnloadModel(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> lock(engineMutex);
    bool wasLoaded = model != nullptr;
    freeModel();
    return wasLoaded ? JNI_TRUE : JNI_FALSE;
}

extern "C" JNIEXPORT void JNICALL
Java_com_pelrilor_life_ai_PelrilorAIPlugin_nativeCancelGeneration(JNIEnv *env, jobject, jstring, jstring requestId) {
    std::string id = toUtf8(env, requestId);
    std::lock_guard<std::mutex> lock(stateMutex);
    if (running && (id.empty() || id == runningRequest)) {
        cancelFlag = true;
    } else if (!id.empty()) {
        cancelledRequests.insert(id);  // not started yet: cancelled when it starts
    }
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_pelrilor_life_ai_PelrilorAIPlugin_nativeGenerate(JNIEnv *env, jobject, jstring systemPromptValue,
                                                          jstring promptValue, jint maxTokens, jfloat temperature,
                                                          jstring requestIdValue) {
    std::lock_guard<std::mutex> lock(engineMutex);
    std::string requestId = toUtf8(env, requestIdValue);
    if (model == nullptr || ctx == nullptr) {
        setError("model_not_loaded");
        return nullptr;
    }
    {
        std::lock_guard<std::mutex> state(stateMutex);
        cancelFlag = cancelledRequests.erase(requestId) > 0;
        runningRequest = requestId;
        running = true;
    }
    auto start = std::chrono::steady_clock::now();
    const llama_vocab *vocab = llama_model_get_vocab(model);
    std::string formatted = applyTemplate(toUtf8(env, systemPromptValue), toUtf8(env, promptValue));

    int32_t count = -llama_tokenize(vocab, formatted.c_str(), (int32_t) formatted.size(), nullptr, 0, true, true);
    std::vector<llama_token> tokens(std::max(count, 0));
    llama_tokenize(vocab, formatted.c_str(), (int32_t) formatted.size(), tokens.data(), count, true, true);

    std::string text;
    std::string stopReason;
    int generated = 0;
    double firstTokenMs = 0;
    auto decodeStart = start;
    int32_t contextSize = (int32_t) llama_n_ctx(ctx);
    llama_memory_clear(llama_get_memory(ctx), true);

    llama_sampler *sampler = llama_sampler_chain_init(llama_sampler_chain_default_params());
    if (temperature <= 0.0f) {
        llama_sampler_chain_add(sampler, llama_sampler_init_greedy());
    } else {
        llama_sampler_chain_add(sampler, llama_sampler_init_top_k(40));
        llama_sampler_chain_add(sampler, llama_sampler_init_top_p(0.95f, 1));
        llama_sampler_chain_add(sampler, llama_sampler_init_temp(temperature));
        llama_sampler_chain_add(sampler, llama_sampler_init_dist(LLAMA_DEFAULT_SEED));
    }

    if (count <= 0 || count >= contextSize) {
        stopReason = "prompt_too_long";
        setError("prompt_too_long");
    } else {
        llama_batch batch = llama_batch_get_one(tokens.data(), count);
        int32_t position = count;
        llama_token token;
        while (true) {
            if (cancelFlag) {
                stopReason = "cancelled";
                break;
            }
            if (generated >= maxTokens) {
                stopReason = "length";
                break;
            }
            int32_t status = llama_decode(ctx, batch);
            if (status != 0) {
                if (cancelFlag) {  // llama.cpp's abort callback stopped the decode
                    stopReason = "cancelled";
                } else {
                    stopReason = "decode_failed";
                    setError("native_decode_failed_" + std::to_string(status));
                }
                break;
            }
            token = llama_sampler_sample(sampler, ctx, -1);
            if (generated == 0) {
                firstTokenMs = millisSince(start);
                decodeStart = std::chrono::steady_clock::now();
            }
            if (llama_vocab_is_eog(vocab, token)) {
                stopReason = "eos";
                break;
            }
            char piece[256];
            int32_t length = llama_token_to_piece(vocab, token, piece, sizeof(piece), 0, false);
            if (length > 0) {
                text.append(piece, length);
            }
            generated++;
            if (position >= contextSize) {
                stopReason = "context_full";
                break;
            }
            batch = llama_batch_get_one(&token, 1);
            position++;
        }
    }
    llama_sampler_free(sampler);
    {
        std::lock_guard<std::mutex> state(stateMutex);
        running = false;
        runningRequest.clear();
        cancelFlag = false;
    }
    if (stopReason == "prompt_too_long" || stopReason == "decode_failed") {
        return nullptr;
    }

    double totalMs = millisSince(start);
    double decodeMs = generated > 0 ? millisSince(decodeStart) : 0.0;
    double tokensPerSecond = decodeMs > 0 ? generated * 1000.0 / decodeMs : 0.0;
    std::string json = "{\"text\":" + jsonString(text) +
                       ",\"requestId\":" + jsonString(requestId) +
                       ",\"promptTokens\":" + std::to_string(count) +
                       ",\"generatedTokens\":" + std::to_string(generated) +
                       ",\"firstTokenMs\":" + std::to_string(firstTokenMs) +
                       ",\"decodeMs\":" + std::to_string(decodeMs) +
                       ",\"totalMs\":" + std::to_string(totalMs) +
                       ",\"tokensPerSecond\":" + std::to_string(tokensPerSecond) +
                       ",\"stopReason\":" + jsonString(stopReason) + "}";
    return fromUtf8(env, json);
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_pelrilor_life_ai_PelrilorAIPlugin_nativeGetLastError(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> lock(stateMutex);
    return fromUtf8(env, lastError);
}
