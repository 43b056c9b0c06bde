/*
 * Wraps one object and calls its public methods by simple name through reflection: invokeMethod
 * scans getMethods(), skips any whose signature text contains "native", and invokes the first name
 * match with the given arguments.
 */
package obnotor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AbstractClassInvocation{
    private Object includedObject;

    public AbstractClassInvocation(Object o){
        includedObject = o;

    }

    public Object getIncludedObject(){
        return includedObject;
    }

    public void printAllMethods(){
        Method methods[] = includedObject.getClass().getMethods();

        for(int k = 0; k < methods.length; k++){
            System.out.println(methods[k].toString());
        }
    }

    public Object invokeMethod(String method , Object[] params) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException{

        Method methods[] = includedObject.getClass().getMethods();

        Method invokedMethod = null;

        for(int k = 0; k < methods.length; k++){
            if(methods[k].toString().contains("native") == false){


                String methodName = methods[k].toString();

                // For "public void a.B.run(int)", cutting at '(' and then after the last '.'
                // leaves "run"; with overloads, the first match found wins.
                methodName = methodName.substring(0, methodName.indexOf('('));
                methodName = methodName.substring(methodName.lastIndexOf('.')+1);

                if(methodName.equals(method)){
                    invokedMethod = methods[k];
                    break;
                }
            }
        }



        // Returns null both when no name matches and when the invoked method returns null.
        if(invokedMethod == null){
            return null;
        }
                
        Class<?> pt[] = invokedMethod.getParameterTypes();
        
        int parametherSize = pt.length;

        // Short-circuit lets params be null only when the target takes no parameters.
        if( !(parametherSize == 0 || parametherSize == params.length) ) return null;

        return invokedMethod.invoke(includedObject, params);


    }
}
