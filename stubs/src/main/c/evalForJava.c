/*
 * Replaces the platform's native rule evaluator library evalForJava (working replacement).
 * A thin JNI shim: every native method of com.melvirel.bre.core.nat.NativeInterpreter and of
 * com.valmeren.util.expression.Engine forwards to a static method of the Java evaluator
 * com.valmeren.util.expression.eval.Evaluator, which does the work on the NOM node handles.
 * A Java exception thrown there stays pending and reaches the Java caller of the native method.
 */
#include <jni.h>

#define EVAL "com/valmeren/util/expression/eval/Evaluator"
#define CTX "Lcom/valmeren/util/expression/RulesetContext;"

static jmethodID lookup(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, EVAL);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define CALL_INT(name, sig, ...) \
    jclass cls; jmethodID m = lookup(env, &cls, name, sig); \
    return m ? (*env)->CallStaticIntMethod(env, cls, m, __VA_ARGS__) : 0;

/* Natives shared by both classes, written once per class prefix. */
#define COMMON(P) \
JNIEXPORT jint JNICALL P##_create(JNIEnv *env, jobject self) \
{ jclass cls; jmethodID m = lookup(env, &cls, "create", "()I"); \
  return m ? (*env)->CallStaticIntMethod(env, cls, m) : 0; } \
JNIEXPORT void JNICALL P##_delete(JNIEnv *env, jobject self, jlong h) \
{ jclass cls; jmethodID m = lookup(env, &cls, "delete", "(J)V"); \
  if (m) (*env)->CallStaticVoidMethod(env, cls, m, h); } \
JNIEXPORT jint JNICALL P##_tokenizeExpression(JNIEnv *env, jobject self, jlong h, jstring expr, \
        jobject tokens, jint error) \
{ CALL_INT("tokenize", "(JLjava/lang/String;Ljava/util/Vector;I)I", h, expr, tokens, error) } \
JNIEXPORT jint JNICALL P##_evaluateExpression(JNIEnv *env, jobject self, jlong h, jint objects, \
        jstring expr, jint error) \
{ CALL_INT("expression", "(JILjava/lang/String;I)I", h, objects, expr, error) } \
JNIEXPORT jint JNICALL P##_evaluateRules(JNIEnv *env, jobject self, jlong h, jint objects, \
        jint ruleset, jint result, jint error, jobject ctx) \
{ CALL_INT("rules", "(JIIII" CTX ")I", h, objects, ruleset, result, error, ctx) }

COMMON(Java_com_melvirel_bre_core_nat_NativeInterpreter)
COMMON(Java_com_valmeren_util_expression_Engine)

JNIEXPORT jint JNICALL Java_com_melvirel_bre_core_nat_NativeInterpreter_getTokenConstant(
        JNIEnv *env, jclass self, jstring name)
{ CALL_INT("tokenConstant", "(Ljava/lang/String;)I", name) }

JNIEXPORT jint JNICALL Java_com_melvirel_bre_core_nat_NativeInterpreter_evaluateXPathExpression(
        JNIEnv *env, jobject self, jlong h, jint objects, jint meta, jstring expr, jint error)
{ CALL_INT("xpathExpression", "(JIILjava/lang/String;I)I", h, objects, meta, expr, error) }

JNIEXPORT jint JNICALL Java_com_melvirel_bre_core_nat_NativeInterpreter_evaluateXPathAssignment(
        JNIEnv *env, jobject self, jlong h, jint objects, jint meta, jstring lhs, jstring rhs,
        jint error)
{ CALL_INT("xpathAssignment", "(JIILjava/lang/String;Ljava/lang/String;I)I", h, objects, meta,
        lhs, rhs, error) }

JNIEXPORT jint JNICALL Java_com_valmeren_util_expression_Engine_evaluate(JNIEnv *env,
        jobject self, jlong h, jlong aco, jint request, jstring method, jint result)
{ CALL_INT("access", "(JJILjava/lang/String;I)I", h, aco, request, method, result) }

JNIEXPORT jint JNICALL Java_com_valmeren_util_expression_Engine_evaluateForCoBOC(JNIEnv *env,
        jobject self, jlong h, jlong aco, jint request, jstring method, jint result)
{ CALL_INT("access", "(JJILjava/lang/String;I)I", h, aco, request, method, result) }

JNIEXPORT jint JNICALL Java_com_valmeren_util_expression_Engine_evaluateRuleset(JNIEnv *env,
        jobject self, jlong h, jlong aco, jint objects, jint rules, jint result, jint error)
{ CALL_INT("rules", "(JIIII" CTX ")I", h, objects, rules, result, error, (jobject) NULL) }
