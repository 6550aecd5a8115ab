/*
 * Rewrites mixin handler methods after each target class is patched, so that a handler can call
 * the wrapped method directly instead of through an Operation object. Handlers are picked by a
 * configured marker in their name, and bridge methods are skipped. For each handler, the code
 * traces its single call site back through forwarding bridges and finds the invokedynamic that
 * builds the Operation there. It then resolves the one real call inside the lambda body and checks
 * that the handler's Object[] building matches that call's arguments. If any check fails, the code
 * returns before touching anything; otherwise it adds a null-checked direct path to the handler
 * and makes the call site pass null.
 */
package org.melmevik.polydium.early;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

/**
 * Mixin extension that rewrites handlers taking a MixinExtras {@code Operation} so that, when the call site passes
 * no operation, the handler calls the wrapped method directly instead of going through {@code Operation.call} with
 * an {@code Object[]} of (boxed) arguments. The original Operation path is kept behind a null check.
 */
public final class OperationInliner implements IExtension {
    /**
     * Internal name matched against handler parameter types and against the return type of the
     * invokedynamic at the call site.
     */
    private static final String OPERATION = "com/llamalad7/mixinextras/injector/wrapoperation/Operation";
    private static final String SUGAR_BRIDGE = "$mixinextras$bridge$";
    private static final String OPERATION_CALL_DESC = "([Ljava/lang/Object;)Ljava/lang/Object;";

    /**
     * Each mod id wrapped in dollar signs, for example "foo" becomes "$foo$", and matched as a
     * substring of method names.
     */
    private final String[] mods;
    public OperationInliner(String... modIds) {
        mods = new String[modIds.length];
        for (int i = 0; i < modIds.length; i++) {
            mods[i] = "$" + modIds[i] + "$";
        }
    }

    @Override
    public boolean checkActive(MixinEnvironment environment) {
        return true;
    }

    @Override
    public void preApply(ITargetClassContext context) {
    }

    @Override
    public void postApply(ITargetClassContext context) {
        ClassNode target = context.getClassNode();
        for (MethodNode method : new ArrayList<>(target.methods)) {
            // A name holding several markers is inlined once per marker, but a later pass stops
            // early, because the inserted guard adds a second load of the operation slot.
            for (var mod : mods) {
                if (method.name.contains(mod) && !method.name.contains(SUGAR_BRIDGE)) {
                    inline(target, method);
                }
            }
        }
    }

    @Override
    public void export(MixinEnvironment env, String name, boolean force, ClassNode classNode) {
    }

    /**
     * Checks every pattern first and mutates the handler and call site only at the very end, so an
     * early return leaves the class unchanged.
     */
    private static void inline(ClassNode owner, MethodNode handler) {
        Type[] params = Type.getArgumentTypes(handler.desc);
        boolean isStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        // The slot is -1 when the handler has no Operation parameter or has more than one.
        int opSlot = operationSlot(handler);
        if (opSlot == -1) return;

        MethodInsnNode call = null;
        VarInsnNode opLoad = null;
        // Exactly one load of the operation slot is allowed; it must be an ALOAD that leads to
        // Operation.call, and any second load aborts.
        for (AbstractInsnNode insn : handler.instructions) {
            if (insn instanceof VarInsnNode load && load.var == opSlot) {
                if (call != null || load.getOpcode() != Opcodes.ALOAD) return;
                opLoad = load;
                call = operationCall(load);
                if (call == null) return;
            }
        }
        if (call == null) return;

        Call caller = uniqueCall(owner, handler);
        // Climbs through bridge methods that forward the operation exactly once, until it reaches
        // the first non-bridge caller with a unique call.
        while (caller != null && caller.method.name.contains(SUGAR_BRIDGE) && passesOperationOnce(caller.method)) {
            caller = uniqueCall(owner, caller.method);
        }
        if (caller == null || caller.method.name.contains(SUGAR_BRIDGE)) return;
        MethodNode siteMethod = caller.method;
        MethodInsnNode site = caller.insn;
        InvokeDynamicInsnNode indy = null;
        // Searches backward only through straight-line code before the call site, stopping at any
        // jump, for the invokedynamic that produces the Operation.
        for (AbstractInsnNode n = site.getPrevious(); n != null; n = n.getPrevious()) {
            if (n instanceof JumpInsnNode) break;
            if (n instanceof InvokeDynamicInsnNode i && Type.getReturnType(i.desc).getInternalName().equals(OPERATION)) {
                indy = i;
                break;
            }
        }
        // The second bootstrap argument must be a handle to a method in this same class, whose
        // body is then resolved to the real call.
        if (indy == null || indy.bsmArgs.length < 2 || !(indy.bsmArgs[1] instanceof Handle bridgeHandle)
            || !bridgeHandle.getOwner().equals(owner.name)) {
            return;
        }

        Type[] captured = Type.getArgumentTypes(indy.desc);
        boolean capturesThis = captured.length == 1 && captured[0].getInternalName().equals(owner.name);
        // The invokedynamic may capture nothing, or only this; capturing this also requires an
        // instance handler.
        if (captured.length > 1 || captured.length == 1 && (!capturesThis || isStatic)) return;
        if ((siteMethod.access & Opcodes.ACC_STATIC) != 0 && capturesThis) return;
        MethodInsnNode original = bridgeTarget(owner, bridgeHandle);
        if (original == null) return;
        Type[] originalArgs = Type.getArgumentTypes(original.desc);

        // Without a captured this, an instance target gets its receiver as array element 0, so an
        // instance call with one int argument expects a two-element array: owner, then int.
        boolean receiverInArray = original.getOpcode() != Opcodes.INVOKESTATIC && !capturesThis;
        // A captured this becomes the receiver through ALOAD 0, which only fits a target method on
        // this class.
        if (original.getOpcode() != Opcodes.INVOKESTATIC && capturesThis && !original.owner.equals(owner.name)) return;
        List<Type> elementTypes = new ArrayList<>();
        if (receiverInArray) elementTypes.add(Type.getObjectType(original.owner));
        elementTypes.addAll(List.of(originalArgs));

        InsnList fast = new InsnList();
        if (capturesThis) fast.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // The array-building sequence must end exactly at Operation.call; otherwise the copied
        // loads would not match the call being replaced.
        AbstractInsnNode end = arrayLoads(opLoad, elementTypes, fast, params, isStatic);
        if (end != call) return;
        fast.add(new MethodInsnNode(original.getOpcode(), original.owner, original.name, original.desc, original.itf));

        Type result = Type.getReturnType(original.desc);
        AbstractInsnNode last = call;
        AbstractInsnNode next = call.getNext();
        // The span the fast path replaces ends at last: a void result must be popped, and a
        // primitive must be cast and unboxed, for example CHECKCAST java/lang/Integer then
        // intValue. A reference result may have one checkcast.
        if (result.getSort() == Type.VOID) {
            if (next == null || next.getOpcode() != Opcodes.POP) return;
            last = next;
        } else if (result.getSort() <= Type.DOUBLE) {
            String box = boxType(result);
            if (!(next instanceof TypeInsnNode cast) || cast.getOpcode() != Opcodes.CHECKCAST || !cast.desc.equals(box)
                || !(next.getNext() instanceof MethodInsnNode unbox) || !unbox.owner.equals(box)
                || !unbox.name.equals(result.getClassName() + "Value")) {
                return;
            }
            last = unbox;
        } else if (next instanceof TypeInsnNode cast && cast.getOpcode() == Opcodes.CHECKCAST) {
            last = cast;
        }

        // A null operation takes the direct call; a non-null one falls back to Operation.call.
        LabelNode slow = new LabelNode();
        LabelNode done = new LabelNode();
        InsnList guard = new InsnList();
        guard.add(new VarInsnNode(Opcodes.ALOAD, opSlot));
        guard.add(new JumpInsnNode(Opcodes.IFNONNULL, slow));
        guard.add(fast);
        guard.add(new JumpInsnNode(Opcodes.GOTO, done));
        guard.add(slow);
        // The slow path begins at the original operation load, and done lands after last, so both
        // paths leave the same value on the stack.
        handler.instructions.insertBefore(opLoad, guard);
        handler.instructions.insert(last, done);
        // The this value pushed for the invokedynamic is dropped, and the null that replaces it
        // makes the handler take the direct path from this site.
        if (capturesThis) siteMethod.instructions.insertBefore(indy, new InsnNode(Opcodes.POP));
        siteMethod.instructions.set(indy, new InsnNode(Opcodes.ACONST_NULL));
    }

    /**
     * Counts local slots from 1 for instance methods, adding 2 for long or double, so an instance
     * method with (long, Operation) gives slot 3; returns -1 if Operation appears twice.
     */
    private static int operationSlot(MethodNode method) {
        int found = -1;
        int slot = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
        for (Type param : Type.getArgumentTypes(method.desc)) {
            if (param.getInternalName().equals(OPERATION)) {
                if (found != -1) return -1;
                found = slot;
            }
            slot += param.getSize();
        }
        return found;
    }

    private record Call(MethodNode method, MethodInsnNode insn) {}

    /**
     * Returns the only invocation in the class that matches the target's owner, name and
     * descriptor, or null when there are none or several.
     */
    private static Call uniqueCall(ClassNode owner, MethodNode target) {
        Call site = null;
        for (MethodNode method : owner.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode invoke && invoke.owner.equals(owner.name)
                    && invoke.name.equals(target.name) && invoke.desc.equals(target.desc)) {
                    if (site != null) return null;
                    site = new Call(method, invoke);
                }
            }
        }
        return site;
    }

    /**
     * True only when the bridge has one Operation parameter and reads it exactly once, with ALOAD.
     */
    private static boolean passesOperationOnce(MethodNode bridge) {
        int slot = operationSlot(bridge);
        if (slot == -1) return false;
        int loads = 0;
        for (AbstractInsnNode insn : bridge.instructions) {
            if (insn instanceof VarInsnNode var && var.var == slot) {
                if (var.getOpcode() != Opcodes.ALOAD || ++loads > 1) return false;
            }
        }
        return loads == 1;
    }

    /**
     * Skips to the next invoke on Operation and accepts it only if it is call(Object[])Object.
     */
    private static MethodInsnNode operationCall(VarInsnNode opLoad) {
        AbstractInsnNode insn = opLoad.getNext();
        while (insn != null && !(insn instanceof MethodInsnNode i && i.owner.equals(OPERATION))) {
            insn = insn.getNext();
        }
        return insn instanceof MethodInsnNode i && i.name.equals("call") && i.desc.equals(OPERATION_CALL_DESC) ? i : null;
    }

    /**
     * Expects an int constant N, a type instruction on java/lang/Object, then for each element:
     * DUP, index, parameter load, valueOf boxing for primitives, AASTORE. For an int in slot 1
     * this copies ILOAD 1 to out; the result is the instruction after the last store, or null.
     */
    private static AbstractInsnNode arrayLoads(VarInsnNode opLoad, List<Type> types, InsnList out, Type[] params, boolean isStatic) {
        AbstractInsnNode insn = opLoad.getNext();
        if (intConst(insn) != types.size()) return null;
        insn = insn.getNext();
        if (!(insn instanceof TypeInsnNode array) || !array.desc.equals("java/lang/Object")) return null;
        insn = insn.getNext();
        for (int i = 0; i < types.size(); i++) {
            Type type = types.get(i);
            if (insn.getOpcode() != Opcodes.DUP || intConst(insn.getNext()) != i
                || !(insn.getNext().getNext() instanceof VarInsnNode load)
                || load.getOpcode() != type.getOpcode(Opcodes.ILOAD)
                || !type.equals(paramAt(params, isStatic, load.var))) {
                return null;
            }
            insn = load.getNext();
            if (type.getSort() <= Type.DOUBLE) {
                if (!(insn instanceof MethodInsnNode box) || box.getOpcode() != Opcodes.INVOKESTATIC
                    || !box.name.equals("valueOf") || !box.owner.equals(boxType(type))) {
                    return null;
                }
                insn = insn.getNext();
            }
            if (insn.getOpcode() != Opcodes.AASTORE) return null;
            insn = insn.getNext();
            out.add(new VarInsnNode(load.getOpcode(), load.var));
        }
        return insn;
    }

    /**
     * Maps a local slot to the parameter starting there, or returns null for the second half of a
     * long or double and for non-parameter locals.
     */
    private static Type paramAt(Type[] params, boolean isStatic, int var) {
        int slot = isStatic ? 0 : 1;
        for (Type param : params) {
            if (slot == var) return param;
            slot += param.getSize();
        }
        return null;
    }

    /**
     * Finds the method the handle names and returns its single call to an owner outside java/ and
     * com/llamalad7/; any invokedynamic, a second such call, or no matching method gives null.
     */
    private static MethodInsnNode bridgeTarget(ClassNode owner, Handle handle) {
        for (MethodNode method : owner.methods) {
            if (method.name.equals(handle.getName()) && method.desc.equals(handle.getDesc())) {
                MethodInsnNode target = null;
                for (AbstractInsnNode insn : method.instructions) {
                    if (insn instanceof InvokeDynamicInsnNode) return null;
                    if (insn instanceof MethodInsnNode invoke
                        && !invoke.owner.startsWith("java/") && !invoke.owner.startsWith("com/llamalad7/")) {
                        if (target != null) return null;
                        target = invoke;
                    }
                }
                return target;
            }
        }
        return null;
    }

    /**
     * Reads ICONST_0 to ICONST_5, BIPUSH and SIPUSH; any other instruction gives -1, which never
     * matches a size or an index.
     */
    private static int intConst(AbstractInsnNode insn) {
        if (insn == null) return -1;
        int opcode = insn.getOpcode();
        if (opcode >= Opcodes.ICONST_0 && opcode <= Opcodes.ICONST_5) return opcode - Opcodes.ICONST_0;
        if (opcode != Opcodes.BIPUSH && opcode != Opcodes.SIPUSH || !(insn instanceof IntInsnNode push)) return -1;
        return push.operand;
    }

    /**
     * Callers pass only primitive sorts, so the default case stands for double.
     */
    private static String boxType(Type primitive) {
        return switch (primitive.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            default -> "java/lang/Double";
        };
    }
}
