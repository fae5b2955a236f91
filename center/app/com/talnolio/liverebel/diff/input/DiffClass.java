package com.talnolio.liverebel.diff.input;

import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The shape of a class: its superclass, interfaces, fields and methods (name and descriptor).
 */
public class DiffClass {

    private final String name;
    private final String superName;
    private final Set<String> interfaces = new TreeSet<String>();
    private final Set<String> fields = new TreeSet<String>();
    private final Set<String> methods = new TreeSet<String>();

    public DiffClass(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        name = node.name.replace('/', '.');
        superName = node.superName == null ? null : node.superName.replace('/', '.');
        for (Object i : node.interfaces) {
            interfaces.add(((String) i).replace('/', '.'));
        }
        for (Object f : node.fields) {
            FieldNode field = (FieldNode) f;
            fields.add(field.name + " " + field.desc);
        }
        for (Object m : node.methods) {
            MethodNode method = (MethodNode) m;
            methods.add(method.name + method.desc);
        }
    }

    public String getName() {
        return name;
    }

    public String getSuperName() {
        return superName;
    }

    public Set<String> getInterfaces() {
        return interfaces;
    }

    public Set<String> getFields() {
        return fields;
    }

    public Set<String> getMethods() {
        return methods;
    }
}
