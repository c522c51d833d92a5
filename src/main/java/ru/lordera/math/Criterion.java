package ru.lordera.math;

import java.util.ArrayList;
import java.util.LinkedList;

import ru.lordera.database.SensorsData;

public class Criterion {

    public static void appendLog(String text){
    }

    /**
     * The first matching branch wins, so the motion checks are tried before the histogram test. It
     * returns true only when no motion pattern matched and the p-value is at most PIRSON_BORDER.
     * getD holds sigma per axis.
     */
    public static boolean checkDimention(LinkedList<SensorsData> td, double speed){
        boolean unevenness=true;    //флаг, который будет установлен, если это похоже на неровность
        CountMoments moments = new CountMoments(td);

        if (moments.getD()[2]<0.05&&moments.getD()[1]<0.1&&moments.getD()[0]<0.1&&Math.abs(moments.getM()[1])<0.1&&Math.abs(moments.getM()[0])<0.1){
            //если устройство неподвижно, то... выйти
            appendLog("stay ");
            unevenness=false;	//стоит - никакой неоднородности не обнаружено (сигнал не от неровности)
        }
        else if (moments.getD()[2]>2&&moments.getE()[2]<-1){
            //если есть высокий разброс, а также отрицательный эксцесс
            //-- это может быть походка
            appendLog("walk "+String.valueOf(moments.getD()[2])+" "+String.valueOf(moments.getE()[2]));
            unevenness=false;
        }
        else if (moments.getD()[2]>5&&moments.getM()[2]<8){
            appendLog("run "+String.valueOf(moments.getD()[2])+" "+String.valueOf(moments.getM()[2]));
            unevenness=false;
        }
        else if (moments.getM()[2]>12){
            appendLog("fly "+String.valueOf(moments.getM()[2]));
            unevenness=false;
        }
        else
        {
            ArrayList<Double> arrList = Gertsel.calc(td);
            Double[] arr = new Double[arrList.size()];
            arrList.toArray(arr);
            double summ=0;
            for(double value:arr) summ+=value;

            // This second calc clears and refills the same static list that arrList refers to.
            // pirson then clears and refills that list again.
            double pd = pirson.calcUnevenness(Gertsel.calc(td));
            // -1: too few intervals to judge, which is no unevenness either.
            if (pd>pirson.PIRSON_BORDER || pd<0){
                unevenness=false;
                appendLog("pirson "+String.valueOf(pd)+"-");
            }
            else appendLog("pirson "+String.valueOf(pd)+"+");
    }
        return unevenness;
    }
}
